package eu.ixtetro.FirebaseUtils;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Singleton for firebase reference.
 *
 * Version like that prevents initializing startUrl few times. Try not to make any references, to the object while using its methods.
 */
public class FbDatabaseSingleton
{
    /**
     * Shared root reference created lazily; getDatabase and init are unsynchronized, so callers
     * lock FbDatabaseSingletonGuard around them.
     */
    private static DatabaseReference reference = null;
    public static final Object FbDatabaseSingletonGuard= new Object();

    private FbDatabaseSingleton()
    {
        reference = FirebaseDatabase.getInstance().getReference();
    }

    /**
     * Always returns the same root reference once created; callers derive children from it instead
     * of modifying it.
     */
    public static DatabaseReference getDatabase()
    {
        if (reference == null)
            reference = FirebaseDatabase.getInstance().getReference();

        return reference;
    }

    /**
     * Init database and do nothing when already exist.
     */
    public static void init()
    {
        if (reference == null)
            reference = FirebaseDatabase.getInstance().getReference();
    }
}
