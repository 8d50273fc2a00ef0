package eu.ixtetro.UnknownAbbrevs;

import android.app.Service;

/**
 * The background service that FirebaseDBHelper's second constructor and its parentService field
 * name. Nothing in the app creates it.
 */
public abstract class CheckDBService extends Service {
}
