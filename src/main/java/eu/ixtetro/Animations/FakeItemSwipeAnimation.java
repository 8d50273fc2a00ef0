/*
 * Animates the switch between the browser list page and one of two panels shown on top of it, in
 * either direction: the add-pair panel and the ask-users panel. The public entry points pass the
 * panel type to browserToLayout. It builds fresh value animators for the list items, the fake
 * item, the panel, the toolbar and the ad bar. It groups them into a forward set and an opposite
 * set, stored in browserToLayoutAnimatorSet, and starts the forward one. onBackButtonPressed swaps
 * a running set for the other, and isAnimationRunning reports whether either set is still playing.
 * The fake item's adapter position is read from the shared shown list under its guard lock.
 */
package eu.ixtetro.Animations;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import eu.ixtetro.NativeMedAbbrev.BaseBrowserActivity;
import eu.ixtetro.NativeMedAbbrev.GlobalAbbrevsList;
import eu.ixtetro.NativeMedAbbrev.MyRecycler;
import eu.ixtetro.NativeMedAbbrev.MyRecyclerLayoutManager;
import eu.ixtetro.NativeMedAbbrev.Storage;
import eu.ixtetro.NativeMedAbbrevLib.R;

/**
 * One instance holds the looked-up views and the animators of the most recent transition. Each
 * browserToLayout call replaces all animator fields and the set pair, so back presses and
 * isAnimationRunning only ever see the latest transition.
 */
public class FakeItemSwipeAnimation {

    /**
     * browserToLayout compares its layoutType against these values, while the public entry points
     * pass ASK_USERS_ITEM and ADD_PAIR_ITEM. The two pairs must keep equal values (0 and 1) for
     * the comparisons to match.
     */
    private static final int LAYOUT_ASK_USERS = 0;
    private static final int LAYOUT_ADD_PAIR = 1;

    /**
     * centerFakeItem picks the position field by these values, 0 for the ask-users position and 1
     * for the add-pair position.
     */
    private static final int ASK_USERS_ITEM=0;
    private static final int ADD_PAIR_ITEM=1;

    /**
     * Duration in milliseconds given to each animator that plays in the current direction; the
     * opposite-direction animators start at 0.
     */
    private static final long LAYOUT_FADE_IN_DURATION = 800;
    private static final long BROWSER_REMOVE_DURATION = 800;

    /**
     * MODE_STRAIGHT goes from the browser page to the panel on top, MODE_REVERSE from the panel
     * back to the browser page.
     */
    public static  final int MODE_REVERSE = 0;
    public static  final int MODE_STRAIGHT = 1;

    /**
     * Captured only in reverse mode, from the title bar search field. Because it persists between
     * calls, a straight-mode call still sees the text from the last reverse call, or null before
     * any.
     */
    private String searchContent;

    /**
     * Display size read once in the constructor; heightPixels sets the scroll offset in
     * centerFakeItem.
     */
    int widthPixels, heightPixels;




    private MyRecycler recyclerView=null;
    private View browserPageView=null;
    private EditText titleBarSearchET=null;
    private Toolbar toolbar=null;
    private View addPairViewOnTop=null;
    private View askUsersViewOnTop=null;
    private View adBarView=null;

    /**
     * Each In/Out pair animates the same view property in opposite directions. Each interpolator
     * is built with the animator of the other direction and the full duration.
     */
    private ValueAnimator fakeItemAnimatorIn;
    private ValueAnimator fakeItemAnimatorOut;
    private ValueAnimator itemsAnimatorIn;
    private ValueAnimator itemsAnimatorOut;
    private ValueAnimator layoutAnimIn;
    private ValueAnimator layoutAnimOut;
    private ValueAnimator toolbarAnimIn;
    private ValueAnimator toolbarAnimOut;
    private ValueAnimator adBarAnimIn;
    private ValueAnimator adBarAnimOut;

    /**
     * first is the transition started for the current mode and second is the opposite one.
     * stopAndReverse cancels whichever is running and starts the other. The pair stays null until
     * the first transition is built.
     */
    private Pair<AnimatorSet,AnimatorSet> browserToLayoutAnimatorSet;
    Pair<AnimatorSet,AnimatorSet> mainAnimatorSets;
    private Context activityContext; //activity that hosts the animated views
    private Context applicationContext;

    /**
     * Only setSwipeDirection writes this field; the fake item listeners read the direction from
     * Storage instead.
     */
    int swipeDirection;




    /**
     * actContext must be an AppCompatActivity, since it is cast for each view lookup. Its layout
     * must already hold these ids, because the views are looked up only here and kept.
     */
    public FakeItemSwipeAnimation(Context actContext)
    {
        super();
        activityContext=actContext;
        applicationContext = activityContext.getApplicationContext();
        recyclerView = (MyRecycler)((AppCompatActivity) activityContext).findViewById(R.id.rvItemsGrid);
        browserPageView = ((AppCompatActivity) activityContext).findViewById(R.id.browserIncludeLayoutInViewPager);
        titleBarSearchET = (EditText)((AppCompatActivity) activityContext).findViewById(R.id.titleBarSearchET);
        toolbar = (Toolbar)(((AppCompatActivity) activityContext).findViewById(R.id.toolbar));
        addPairViewOnTop = (((AppCompatActivity) activityContext).findViewById(R.id.addPairIncludeLayoutOnTop));
        askUsersViewOnTop = (((AppCompatActivity) activityContext).findViewById(R.id.askUsersIncludeLayoutOnTop));
        adBarView = (((AppCompatActivity) activityContext).findViewById(R.id.frameAd));

        // Fills widthPixels and heightPixels once, so a later rotation does not update them.
        getScreenSize();

    }

    /**
     * Whether this shows or hides the add-pair panel depends on animMode.
     */
    public void browserToAddPair(int animMode)
    {

        //Animation from browser to addPair layout
        browserToLayout(animMode,ADD_PAIR_ITEM);

    }

    /**
     * ASK_USERS_ITEM is 0, which browserToLayout matches against LAYOUT_ASK_USERS.
     */
    public void browserToAskUsers(int animMode){
        //Animation from browser to askUsers layout
        browserToLayout(animMode,ASK_USERS_ITEM);

    }

    /*
        Shared animation between the browser page and the Add pair / Ask users layouts shown on top.
        The top layout scales and fades in (or out), while the list items, toolbar and ad bar move away
        from (or back to) the screen, with the fake item swiped horizontally when it is animated.
    * */
    private void browserToLayout(final int mode,final int layoutType)
    {

        // Shared by most animators. Once an animator ends or is cancelled its duration drops to 0,
        // so starting it again with nothing else changing the duration jumps straight to its end
        // value. Android calls onAnimationCancel and then onAnimationEnd on cancel, so both paths
        // zero it.
        final Animator.AnimatorListener clearDurationListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animation.setDuration(0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animation.setDuration(0);
            }

            @Override

            public void onAnimationRepeat(Animator animation) {

            }
        };

        // The search text decides below whether the fake item is animated and centered when coming
        // back to the browser.
        if(mode == MODE_REVERSE)
        {
            searchContent = titleBarSearchET.getText().toString();
        }

        //move the items over the full screen height, with an interpolator for smooth animation

        itemsAnimatorIn=ValueAnimator.ofFloat(BaseBrowserActivity.getScreenHeight(), 0f);
        // Vertical travel for the list items. In runs from a full screen height to 0 and Out from
        // 0 to a full screen height. The sign is applied per item in the update listeners.
        itemsAnimatorOut=ValueAnimator.ofFloat(0f, BaseBrowserActivity.getScreenHeight());
        itemsAnimatorIn.addListener(clearDurationListener);
        itemsAnimatorOut.addListener(clearDurationListener);

        // Straight mode plays items-out now, so it gets the full duration. Reverse mode plays
        // items-in now. The opposite animator starts at 0.
        if (mode == MODE_STRAIGHT) {
            itemsAnimatorIn.setDuration(0);
            itemsAnimatorOut.setDuration(LAYOUT_FADE_IN_DURATION);
        }
        else {
            itemsAnimatorIn.setDuration(LAYOUT_FADE_IN_DURATION);
            itemsAnimatorOut.setDuration(0);
        }

        itemsAnimatorIn.setInterpolator(new MyDecelerateInterpolator(itemsAnimatorOut, LAYOUT_FADE_IN_DURATION));
        itemsAnimatorOut.setInterpolator(new MyAccelerateInterpolator(itemsAnimatorIn, LAYOUT_FADE_IN_DURATION));


        // Fake item animators are only created in straight mode or when there is search text.
        // Elsewhere the fields are cleared to null, and the null checks below
        // depend on that.
        if( (mode == MODE_STRAIGHT)
                || ( (searchContent != null) && (!searchContent.isEmpty())  ) )
        {
            //fake item animations are only needed when the fake item is shown

            fakeItemAnimatorIn=ValueAnimator.ofFloat(BaseBrowserActivity.getScreenWidth(), 0f);
            // Horizontal travel for the fake item spans the full screen width.
            fakeItemAnimatorOut=ValueAnimator.ofFloat(0f, BaseBrowserActivity.getScreenWidth());
            // In straight mode both fake item durations are 0. When the straight set plays, the
            // fake item is set a full screen width sideways at once while the other items slide.
            if (mode == MODE_STRAIGHT) {
                fakeItemAnimatorIn.setDuration(0);
                fakeItemAnimatorOut.setDuration(0);
            }
            else {
                fakeItemAnimatorIn.setDuration(LAYOUT_FADE_IN_DURATION);
                fakeItemAnimatorOut.setDuration(0);
            }
            fakeItemAnimatorIn.addListener(clearDurationListener);
            fakeItemAnimatorOut.addListener(clearDurationListener);

            fakeItemAnimatorIn.setInterpolator(new MyDecelerateInterpolator(fakeItemAnimatorOut, LAYOUT_FADE_IN_DURATION));
            fakeItemAnimatorOut.setInterpolator(new MyAccelerateInterpolator(fakeItemAnimatorIn, LAYOUT_FADE_IN_DURATION));



        }
        else
        {
            // Nulling matters: the update listeners and the set building below test these fields
            // to choose between the fake-item layout and the half-and-half split.
            fakeItemAnimatorIn = null;
            fakeItemAnimatorOut = null;
        }


        // Stays 0 if layoutType matches neither panel type.
        int itemPostionTmp=0;


        // Reads under the shared list's guard so the position fields are not read while another
        // thread changes the list. The shown list must have a first entry.
        synchronized (GlobalAbbrevsList.getInstance().ShownListGuard) {


            // The first entry of the shown list carries the adapter positions of both fake items.
            if (layoutType == LAYOUT_ASK_USERS) {
                itemPostionTmp = GlobalAbbrevsList.getInstance().getAbbrevsList(GlobalAbbrevsList.SHOWN_LIST).get(0).abbrevsListAskItemPosition;
            } else if (layoutType == LAYOUT_ADD_PAIR) {
                itemPostionTmp = GlobalAbbrevsList.getInstance().getAbbrevsList(GlobalAbbrevsList.SHOWN_LIST).get(0).addOwnExplanationItemPosition;
            }
        }

        // Copied to a final local so the anonymous listeners below can capture it.
        final int itemPositionFinal = itemPostionTmp;






        // Only the reverse path with no fake item adds this reset. Items may still carry
        // horizontal offsets from an earlier swipe, and the fake-item path moves the fake item
        // horizontally itself.
        if( (mode == MODE_REVERSE) && (fakeItemAnimatorIn == null) )
        {
            itemsAnimatorIn.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    //reset the horizontal offset of all items

                    for(int i=0; i<recyclerView.getChildCount(); i++)
                    {
                        // Runs once at start, before any vertical movement, for every child view
                        // currently laid out.
                        recyclerView.getChildAt(i).setTranslationX(0);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }

        // Items above the fake item move up and items below move down, with the fake item itself
        // left in place. For a height of 1920, a value of 960 puts items above at -960 and items
        // below at +960.
        itemsAnimatorIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The same field test is made on every frame, so it follows the value set above in
                // this call.
                if(  (fakeItemAnimatorIn != null)   )
                {

                    for (int i=0; i<recyclerView.getChildCount(); i++)
                    {
                        // Compares adapter positions, not child indexes, so the split follows the
                        // fake item wherever it sits among the visible children.
                        if (recyclerView.getChildAdapterPosition(recyclerView.getChildAt(i)) < itemPositionFinal) {
                            recyclerView.getChildAt(i).setTranslationY(-(float) animation.getAnimatedValue());
                        }
                        else if(recyclerView.getChildAdapterPosition(recyclerView.getChildAt(i)) > itemPositionFinal){
                            recyclerView.getChildAt(i).setTranslationY((float) animation.getAnimatedValue());
                        }

                    }
                }
                else
                {
                    //no fake item: upper half of the items moves up, the rest moves down
                    int alfaI = recyclerView.getChildCount();
                    // With no fake item the split is by child index. For 7 children, midleI is 3,
                    // so indexes 0 to 2 move up and 3 to 6 move down.
                    int midleI = alfaI/2;
                    for (int i=0; i<recyclerView.getChildCount(); i++) {
                        if (i < midleI) {
                            recyclerView.getChildAt(i).setTranslationY(-(float) animation.getAnimatedValue());
                        }
                        else
                        {
                            recyclerView.getChildAt(i).setTranslationY((float) animation.getAnimatedValue());
                        }
                    }
                }

            }
        });

        if(fakeItemAnimatorIn != null)
        {


            fakeItemAnimatorIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The holder is looked up on every frame. It is null when the fake item is not
                    // laid out, and that frame then moves nothing.
                    final RecyclerView.ViewHolder fakeItemHolder = recyclerView.findViewHolderForAdapterPosition(itemPositionFinal);
                    // A direction of 1 slides the fake item left: a value of 1080 on a
                    // 1080-pixel-wide screen gives translationX -1080, fully off the left edge.
                    // Any other value slides it right.
                    if (Storage.getInstance().fakeItemSwipeDirection== 1) {
                        if (fakeItemHolder != null) {
                            fakeItemHolder.itemView.setTranslationX(-(float) animation.getAnimatedValue());
                        }

                    } else {
                        if (fakeItemHolder != null)
                            fakeItemHolder.itemView.setTranslationX((float) animation.getAnimatedValue());
                    }
                }
            });
        }



        // Mirrors the items-in listener for the outward move, with the same split rules and sign
        // conventions.
        itemsAnimatorOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Checks the fake out-animator, which is non-null exactly when the in-animator is,
                // since both are set together.
                if(fakeItemAnimatorOut != null) {
                    for (int i = 0; i < recyclerView.getChildCount(); i++) {
                        if (recyclerView.getChildAdapterPosition(recyclerView.getChildAt(i)) < itemPositionFinal) {
                            recyclerView.getChildAt(i).setTranslationY(-(float) animation.getAnimatedValue());
                        }
                        else if(recyclerView.getChildAdapterPosition(recyclerView.getChildAt(i)) > itemPositionFinal){
                            recyclerView.getChildAt(i).setTranslationY((float) animation.getAnimatedValue());
                        }

                    }
                }
                else
                {
                    // Same half split as above, for the case with no fake item.
                    int midleI = recyclerView.getChildCount()/2;
                    for (int i=0; i<recyclerView.getChildCount(); i++) {
                        if (i < midleI) {
                            recyclerView.getChildAt(i).setTranslationY(-(float) animation.getAnimatedValue());
                        }
                        else
                        {
                            recyclerView.getChildAt(i).setTranslationY((float) animation.getAnimatedValue());
                        }
                    }
                }

            }
        });


        if(fakeItemAnimatorOut != null)
        {
            // The fake item moves with the same direction rule as in the in-animator.
            fakeItemAnimatorOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    final RecyclerView.ViewHolder fakeItemHolder = recyclerView.findViewHolderForAdapterPosition(itemPositionFinal);
                    if (Storage.getInstance().fakeItemSwipeDirection== 1) {
                        if (fakeItemHolder != null) {
                            fakeItemHolder.itemView.setTranslationX(-(float) animation.getAnimatedValue());
                        }

                    } else {
                        if (fakeItemHolder != null)
                            fakeItemHolder.itemView.setTranslationX((float) animation.getAnimatedValue());
                    }
                }
            });
        }


        //the layout on top animates its alpha and X,Y scale from 0 to 1 when coming in,
        //and back from 1 to 0 when going out


        layoutAnimIn = ValueAnimator.ofFloat(0f, 1f);
        // The panel's scale and alpha share one value, so it grows from nothing to full size while
        // fading in, and the reverse on the way out.
        layoutAnimOut = ValueAnimator.ofFloat(1f, 0f);


        // Opposite to the items: straight mode plays the panel in now, and reverse mode plays it
        // out now.
        if (mode == MODE_STRAIGHT) {
            layoutAnimIn.setDuration(LAYOUT_FADE_IN_DURATION);
            layoutAnimOut.setDuration(0);
        }
        else {
            layoutAnimIn.setDuration(0);
            layoutAnimOut.setDuration(LAYOUT_FADE_IN_DURATION);
        }

        layoutAnimIn.addListener(clearDurationListener);
        layoutAnimOut.addListener(clearDurationListener);

        // The panel animators follow the same pairing rule as the others: each interpolator gets
        // the opposite animator and the full duration.
        layoutAnimIn.setInterpolator(new MyDecelerateInterpolator(layoutAnimOut, LAYOUT_FADE_IN_DURATION));
        layoutAnimOut.setInterpolator(new MyAccelerateInterpolator(layoutAnimIn, LAYOUT_FADE_IN_DURATION));


        // Only the panel chosen by layoutType is changed; the other panel is left as it is.
        layoutAnimIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (layoutType==LAYOUT_ADD_PAIR) {
                    addPairViewOnTop.setScaleX((float) animation.getAnimatedValue());
                    addPairViewOnTop.setScaleY((float) animation.getAnimatedValue());
                    addPairViewOnTop.setAlpha((float) animation.getAnimatedValue());
                }
                else if(layoutType==LAYOUT_ASK_USERS){
                    askUsersViewOnTop.setScaleX((float) animation.getAnimatedValue());
                    askUsersViewOnTop.setScaleY((float) animation.getAnimatedValue());
                    askUsersViewOnTop.setAlpha((float) animation.getAnimatedValue());
                }
            }
        });

        layoutAnimOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (layoutType==LAYOUT_ADD_PAIR) {
                    addPairViewOnTop.setScaleX((float) animation.getAnimatedValue());
                    addPairViewOnTop.setScaleY((float) animation.getAnimatedValue());
                    addPairViewOnTop.setAlpha((float) animation.getAnimatedValue());
                }
                else if(layoutType==LAYOUT_ASK_USERS){
                    askUsersViewOnTop.setScaleX((float) animation.getAnimatedValue());
                    askUsersViewOnTop.setScaleY((float) animation.getAnimatedValue());
                    askUsersViewOnTop.setAlpha((float) animation.getAnimatedValue());
                }
            }
        });

        // Restores the browser page once the panel has faded out. Reverse mode had set its alpha
        // to 0.001, and this sets it back to 1.
        layoutAnimOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                browserPageView.setVisibility(View.VISIBLE);
                browserPageView.setAlpha(1.0f);

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });


        //toolbar rise - move it out top of the screen
        //ad bar moves down
        toolbarAnimIn = ValueAnimator.ofFloat(-(float) BaseBrowserActivity.getScreenHeight(), 0f);
        // The toolbar moves upward by a full screen height, so it leaves past the top edge.
        toolbarAnimOut = ValueAnimator.ofFloat(0f, -(float) BaseBrowserActivity.getScreenHeight());

        // The toolbar and ad bar follow the same duration rule as the list items.
        if (mode == MODE_STRAIGHT) {
            toolbarAnimIn.setDuration(0);
            toolbarAnimOut.setDuration(LAYOUT_FADE_IN_DURATION);
        }
        else {
            toolbarAnimIn.setDuration(LAYOUT_FADE_IN_DURATION);
            toolbarAnimOut.setDuration(0);
        }

        toolbarAnimIn.addListener(clearDurationListener);
        toolbarAnimOut.addListener(clearDurationListener);

        toolbarAnimIn.setInterpolator(new MyDecelerateInterpolator(toolbarAnimOut, LAYOUT_FADE_IN_DURATION));
        toolbarAnimOut.setInterpolator(new MyAccelerateInterpolator(toolbarAnimIn, LAYOUT_FADE_IN_DURATION));

        toolbarAnimIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {


                toolbar.setTranslationY((float)animation.getAnimatedValue());

            }
        });


        toolbarAnimOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                toolbar.setTranslationY((float)animation.getAnimatedValue());
            }
        });

        toolbarAnimIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
              // Resetting on end and on cancel puts the toolbar back in place even if the
              // in-animation is interrupted.
              toolbar.setTranslationY(0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                toolbar.setTranslationY(0);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });


        // The ad bar moves down by a full screen height, leaving past the bottom edge.
        adBarAnimIn = ValueAnimator.ofFloat(BaseBrowserActivity.getScreenHeight(), 0f);
        adBarAnimOut = ValueAnimator.ofFloat(0f, BaseBrowserActivity.getScreenHeight());

        if (mode == MODE_STRAIGHT) {
            adBarAnimIn.setDuration(0);
            adBarAnimOut.setDuration(LAYOUT_FADE_IN_DURATION);
        }
        else {
            adBarAnimIn.setDuration(LAYOUT_FADE_IN_DURATION);
            adBarAnimOut.setDuration(0);
        }

        adBarAnimIn.addListener(clearDurationListener);
        adBarAnimOut.addListener(clearDurationListener);

        adBarAnimIn.setInterpolator(new MyDecelerateInterpolator(adBarAnimOut, LAYOUT_FADE_IN_DURATION));
        adBarAnimOut.setInterpolator(new MyAccelerateInterpolator(adBarAnimIn, LAYOUT_FADE_IN_DURATION));

        adBarAnimIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                adBarView.setTranslationY((float)animation.getAnimatedValue());

            }
        });


        adBarAnimOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                adBarView.setTranslationY((float)animation.getAnimatedValue());
            }
        });

        adBarAnimIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Same reset as the toolbar, for the ad bar.
                adBarView.setTranslationY(0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                adBarView.setTranslationY(0);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });




        if(mode == MODE_REVERSE) {
            //make the browser view nearly transparent before it becomes visible
            browserPageView.setAlpha(0.001f);

            // Making the browser page VISIBLE lets it take part in layout before the panel has
            // gone. The near-zero alpha keeps it unseen until layoutAnimOut ends and restores
            // alpha 1.
            browserPageView.setVisibility(View.VISIBLE);

            // With search text, the list is scrolled so the fake item is in view before the items
            // slide back in.
            if( (searchContent != null) && (!searchContent.isEmpty()) )
            {
                // The item type passed here is always ADD_PAIR_ITEM, whichever panel is being
                // closed.
                centerFakeItem(ADD_PAIR_ITEM);
            }

        }

        // A second end listener on layoutAnimOut; it removes the closed panel from layout once its
        // fade-out is done.
        layoutAnimOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the panel chosen by layoutType is set to GONE.
                if (layoutType==LAYOUT_ADD_PAIR) {
                    addPairViewOnTop.setVisibility(View.GONE);
                }
                else if(layoutType==LAYOUT_ASK_USERS){
                    askUsersViewOnTop.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // Shows the panel and focuses its first field as soon as the fade-in starts. The keyboard
        // is requested only when the fade-in completes.
        layoutAnimIn.addListener(new Animator.AnimatorListener() {

            // Needed because Android calls onAnimationEnd after onAnimationCancel; the flag tells
            // a completed fade-in from an interrupted one.
            boolean wasCancelled = false;

            @Override
            public void onAnimationStart(Animator animation) {
                // Cleared on every start, so a cancel during an earlier run does not suppress the
                // keyboard now.
                wasCancelled = false;
            if (layoutType==LAYOUT_ADD_PAIR) {
                addPairViewOnTop.setVisibility(View.VISIBLE);
                addPairViewOnTop.findViewById(R.id.aoplAbbrevEditText).requestFocus();
            }
            else if(layoutType==LAYOUT_ASK_USERS){
                askUsersViewOnTop.setVisibility(View.VISIBLE);
                askUsersViewOnTop.findViewById(R.id.aulEditText).requestFocus();
            }



            }

            @Override
            public void onAnimationEnd(Animator animation) {


                // Skipped after a cancel, so a back press during the fade-in does not open the
                // keyboard on a panel that is closing.
                if(!wasCancelled) {
                    wasCancelled = false;
                    // SHOW_FORCED asks for the soft keyboard on the panel's focused field.
                    InputMethodManager inputMethodManager = (InputMethodManager) applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (layoutType == LAYOUT_ADD_PAIR) {
                        inputMethodManager.showSoftInput(addPairViewOnTop.findViewById(R.id.aoplAbbrevEditText), InputMethodManager.SHOW_FORCED);
                    } else if (layoutType == LAYOUT_ASK_USERS) {
                        inputMethodManager.showSoftInput(askUsersViewOnTop.findViewById(R.id.aulEditText), InputMethodManager.SHOW_FORCED);
                    }
                }

            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Set before onAnimationEnd runs for the same cancel.
                wasCancelled=true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        AnimatorSet browserViewOutSet;
        AnimatorSet browserViewInSet;

        browserViewOutSet = new AnimatorSet();
        browserViewInSet = new AnimatorSet();

        // Each set plays all its animators together. The fake item joins only when it was created,
        // which is straight mode or reverse mode with search text.
        if( mode == MODE_STRAIGHT)
        {
            browserViewOutSet.play(itemsAnimatorOut).with(fakeItemAnimatorOut).with(adBarAnimOut).with(toolbarAnimOut);
            browserViewInSet.play(itemsAnimatorIn).with(fakeItemAnimatorIn).with(adBarAnimIn).with(toolbarAnimIn);
        }
            else
        {
            if( (searchContent != null) && (!searchContent.isEmpty()) ) {
                browserViewOutSet.play(itemsAnimatorOut).with(fakeItemAnimatorOut).with(adBarAnimOut).with(toolbarAnimOut);
                browserViewInSet.play(itemsAnimatorIn).with(fakeItemAnimatorIn).with(adBarAnimIn).with(toolbarAnimIn);
            }
            else
            {

                // Reverse mode without search text has null fake item animators, so they are left
                // out of both sets.
                browserViewOutSet.play(itemsAnimatorOut).with(adBarAnimOut).with(toolbarAnimOut);
                browserViewInSet.play(itemsAnimatorIn).with(adBarAnimIn).with(toolbarAnimIn);
            }
        }


        // Takes the browser page out of layout once everything has slid away.
        browserViewOutSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                browserPageView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });








        // Built fresh on every call, so an earlier pair can no longer be reversed by
        // stopAndReverse.
        browserToLayoutAnimatorSet = Pair.create(new AnimatorSet(), new AnimatorSet());

        if( mode == MODE_STRAIGHT ) {
            // Straight: first slides the browser away and then grows the panel in; second shrinks
            // the panel and then brings the browser back.
            browserToLayoutAnimatorSet.first.play(layoutAnimIn).after(browserViewOutSet);
            // The nested sets run as single steps of these sequences, so each one's own listeners
            // still fire.
            browserToLayoutAnimatorSet.second.play(browserViewInSet).after(layoutAnimOut);

            browserToLayoutAnimatorSet.first.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Orientation is locked only when first starts. The end listeners of both sets
                    // unlock it and re-enable list actions.
                    lockScreenOrientation();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Hands orientation back to the sensor and turns list actions back on; this
                    // class only ever turns them on.
                    unlockScreenOrientation();
                    recyclerView.setAllActionsDisabled(false);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            // Runs when the opposite set completes after a back press.
            browserToLayoutAnimatorSet.second.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    unlockScreenOrientation();
                    recyclerView.setAllActionsDisabled(false);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            // Only first is started here; second starts only from stopAndReverse.
            browserToLayoutAnimatorSet.first.start();

        }
        else
        {

            // Reverse: first fades the panel out and then slides the items, ad bar and toolbar
            // back. The fake item joins only when there is search text.
            if ((searchContent != null) && (!searchContent.isEmpty())) {
                browserToLayoutAnimatorSet.first.play(itemsAnimatorIn).with(fakeItemAnimatorIn).with(adBarAnimIn).with(toolbarAnimIn).after(layoutAnimOut);
            } else {
                browserToLayoutAnimatorSet.first.play(itemsAnimatorIn).with(adBarAnimIn).with(toolbarAnimIn).after(layoutAnimOut);
            }

            // Second plays the reverse mode backwards: the browser slides away again and then the
            // panel grows back in.
            browserToLayoutAnimatorSet.second.play(browserViewOutSet).before(layoutAnimIn);


            // Same lock and unlock rules as in straight mode.
            browserToLayoutAnimatorSet.first.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    lockScreenOrientation();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    unlockScreenOrientation();
                    recyclerView.setAllActionsDisabled(false);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            // Same end handling as the straight-mode second set.
            browserToLayoutAnimatorSet.second.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    unlockScreenOrientation();
                    recyclerView.setAllActionsDisabled(false);

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            // The reverse-mode transition starts here.
            browserToLayoutAnimatorSet.first.start();

        }
    }

    public void onBackButtonPressed(){
        stopAndReverse();
    }

    /**
     * Does nothing when neither set is running, such as before any transition or after one has
     * finished.
     */
    private void stopAndReverse(){
        // Null until browserToLayout has run once.
        if(browserToLayoutAnimatorSet!=null) {
            if (browserToLayoutAnimatorSet.first.isRunning()) {
                browserToLayoutAnimatorSet.first.cancel();
                // cancel also runs the end listeners of the cancelled set, which unlock
                // orientation and re-enable list actions before the other set starts.
                browserToLayoutAnimatorSet.second.start();
            } else if (browserToLayoutAnimatorSet.second.isRunning()) {
                browserToLayoutAnimatorSet.second.cancel();
                // The symmetric case: a back press during the opposite set replays the original
                // transition.
                browserToLayoutAnimatorSet.first.start();
            }
        }
    }

    //Scrolls the fake item to the middle of the screen and returns its position,
    // or -1 when there is no search content

    private int centerFakeItem(int itemType)
    {
        // Callers must only call this with non-null search text; the length test below would throw
        // on null.
        int fakeItemPosition;
        // For empty text no list lookup is made and -1 is returned.
        if (searchContent.length() > 0) {
            fakeItemPosition = 0;

            synchronized (GlobalAbbrevsList.getInstance().ShownListGuard) {

                // Compares against raw 0 and 1, the values of ASK_USERS_ITEM and ADD_PAIR_ITEM;
                // any other type leaves the position at 0.
                if (itemType == 0) {
                    fakeItemPosition = GlobalAbbrevsList.getInstance().getAbbrevsList(GlobalAbbrevsList.SHOWN_LIST).get(0).abbrevsListAskItemPosition;
                } else if (itemType == 1) {
                    fakeItemPosition = GlobalAbbrevsList.getInstance().getAbbrevsList(GlobalAbbrevsList.SHOWN_LIST).get(0).addOwnExplanationItemPosition;
                }

            }

            // A negative stored position means there is no fake item to show, so no scroll is
            // made.
            if( fakeItemPosition >= 0 )
            {
                ((MyRecyclerLayoutManager)(recyclerView.getLayoutManager())).scrollToPositionWithOffset(fakeItemPosition, heightPixels / 2);
            }
        } else {
            // Returned for empty search text, so -1 only means there was no text, never a
            // position.
            fakeItemPosition = -1;
        }

        return fakeItemPosition;
    }


    /**
     * Stores the display size in pixels into widthPixels and heightPixels.
     */
    private void getScreenSize()
    {
        // get screen dimensions
        final Display display = ((AppCompatActivity)activityContext).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // Point is filled in place by getSize; x is the width and y the height at the current
        // rotation.
        display.getSize(size);
        widthPixels = size.x;
        heightPixels = size.y;

    }


    /**
     * Pins the activity to the orientation it shows now, so the screen cannot rotate while views
     * are moving.
     */
    private void lockScreenOrientation() {
        WindowManager windowManager = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
        Configuration configuration = applicationContext.getResources().getConfiguration();
        // The rotation is relative to the device's natural orientation, so the same rotation maps
        // to different orientations on portrait-natural and landscape-natural devices.
        int rotation = windowManager.getDefaultDisplay().getRotation();

// Search for the natural position of the device
        if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE &&
                (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) ||
                configuration.orientation == Configuration.ORIENTATION_PORTRAIT &&
                        (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
            // Natural position is Landscape

            switch (rotation) {
                // Landscape-natural device: 0 stays LANDSCAPE, 90 becomes REVERSE_PORTRAIT, 180
                // REVERSE_LANDSCAPE and 270 PORTRAIT.
                case Surface.ROTATION_0:

                    ((AppCompatActivity)activityContext).setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);


                    break;
                case Surface.ROTATION_90:

                    ((AppCompatActivity)activityContext).setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);

                    break;
                case Surface.ROTATION_180:

                    ((AppCompatActivity)activityContext).setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);


                    break;
                case Surface.ROTATION_270:

                    ((AppCompatActivity)activityContext).setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


                    break;
            }
        } else {
            // Natural position is Portrait

            switch (rotation) {
                // Portrait-natural device: 0 is PORTRAIT, 90 LANDSCAPE, 180 REVERSE_PORTRAIT and
                // 270 REVERSE_LANDSCAPE. A phone held sideways at rotation 90 is pinned to
                // LANDSCAPE.
                case Surface.ROTATION_0:


                    ((AppCompatActivity)activityContext).setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                    break;
                case Surface.ROTATION_90:

                    ((AppCompatActivity)activityContext).setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                    break;
                case Surface.ROTATION_180:

                    ((AppCompatActivity)activityContext).setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);

                    break;
                case Surface.ROTATION_270:

                    ((AppCompatActivity)activityContext).setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);


                    break;
            }
        }

    }

    /**
     * Sets SENSOR rather than restoring whatever orientation the activity requested before the
     * lock.
     */
    private void unlockScreenOrientation() {
            ((AppCompatActivity)activityContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

    }

    /**
     * False before any transition has been built; otherwise true while either set of the latest
     * pair plays.
     */
    public boolean isAnimationRunning(){

        if( browserToLayoutAnimatorSet != null )
        {
            return ( (browserToLayoutAnimatorSet.first.isRunning()) || (browserToLayoutAnimatorSet.second.isRunning()) );
        }
        return false;

    }

    /**
     * Stores the value only. The animations take their direction from Storage, so this call does
     * not change them.
     */
    public void setSwipeDirection(int dir){
        swipeDirection = dir;
    }

    /**
     * Returns this same instance, not a copy.
     */
    public FakeItemSwipeAnimation getThisObject(){
        return this;
    }


}
