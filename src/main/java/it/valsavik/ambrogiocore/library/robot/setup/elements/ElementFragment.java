/*
 * Base fragment for menu setup elements: it reads an element's name, type and id from a bundle
 * given through setElementInfo, and gives subclasses a BaseView to build on. setElementInfo must
 * be called before onCreate, the only place those fields are filled. For types 1, 5, 6 and 7,
 * onCreate calls MenuManager.menuDown and onDestroy calls MenuManager.menuUp with the same id, so
 * creation and destruction stay paired. Subclasses hand content to BaseView.postOnBody or
 * postListView, and BaseView places it when attached to a window.
 */
package it.valsavik.ambrogiocore.library.robot.setup.elements;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.library.robot.setup.MenuManager;

@SuppressWarnings("deprecation")
public class ElementFragment extends Fragment
{
    protected static final boolean DEBUG = true;

    protected static String TAG = "ELEMENT";
    protected static String ELEMENT = "Element";

    protected BaseView view;
    /**
     * elementInfo is the element's description, shared with subclasses that write edited values
     * into it; multipleElementInfo mirrors it only while a MultipleElement is resumed.
     */
    protected Bundle elementInfo, multipleElementInfo;
    /**
     * id, name and type are copied from elementInfo in onCreate; they keep their defaults (0 and
     * null) if no bundle was set.
     */
    protected byte id;
    protected String name;
    protected int type;

    /**
     * Row height that subclasses pass through Utils.dps2pixels; the two-row CycleElement uses
     * twice this value.
     */
    public static final int ELEMENT_HEIGHT = 80;

    protected ElementDelegate delegate;

    public void setDelegate(ElementDelegate delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without a bundle nothing is read and type stays 0, so onDestroy then makes no
        // MenuManager call.
        if(elementInfo != null){
            name = elementInfo.getString("name");
            type = elementInfo.getByte("type");
            id = elementInfo.getByte("id");

            // tipi di menu con figli: scende al primo figlio
            switch (type) {
                case 1:
                case 5:
                case 6:
                case 7:
                    // The value returned by menuDown is stored under "firstChild" in the shared
                    // bundle.
                    elementInfo.putByte("firstChild", MenuManager.menuDown(id));
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Exact class comparison: a subclass of MultipleElement does not match.
        if(getClass() == MultipleElement.class)
            multipleElementInfo = elementInfo;
        else
            multipleElementInfo = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This must list the same types as onCreate so that every menuDown has its matching
        // menuUp.
        switch (type)
        {
            case 1:
            case 5:
            case 6:
            case 7:
                MenuManager.menuUp(id);
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Kept in the view field and returned; subclasses cast this method's result to BaseView.
        view = new BaseView(getActivity());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return view;
    }

    protected void stylizeView(final ViewGroup base, final Context context) {
        stylizeView(base, context, false);
    }

    /**
     * Selected views get the light main color and others the plain background color, both read
     * from resources on each call.
     */
    protected void stylizeView(final ViewGroup base, final Context context, boolean selected){
        if(selected)
            base.setBackgroundColor(getResources().getColor(R.color.ac_main_light_color));
        else
            base.setBackgroundColor(getResources().getColor(R.color.ac_background_color));
    }

    // mostra ritorno quando in primo piano
    public void onFragmentResume() {
    }

    // ritorna se puoi effetuare il back in quella schermata
    public boolean isBackReady() {
        return true;
    }

    /**
     * Callbacks to the host; transitionBack calls elementWantDisappearAnimated with back set to
     * false.
     */
    public interface ElementDelegate{
        public void elementCreateElement(Bundle elementInfo);
        public void elementWillDisappear(ElementFragment fragment);
        public void elementStepUpDone(ElementFragment fragment);
        public boolean elementCanSelectNewElement(ElementFragment elementFragment);
        public void elementWantDisappearAnimated(ElementFragment elementFragment, boolean back);
        public void elementWantAppearAnimated(ElementFragment elementFragment, boolean back);
        public void elementLockBackButton(ElementFragment elementFragment);
        public void elementUnlockBackButton(ElementFragment elementFragment);
    }

    public void setElementInfo(Bundle elementInfo)
    {
        this.elementInfo = elementInfo;
    }

    /**
     * Returns "" when elementInfo is null, because the NullPointerException is caught, and null
     * when the bundle exists but has no "previousName".
     */
    public String getPreviousItemName()
    {
        String ret = "";
        try {
            ret = elementInfo.getString("previousName");
        } catch (NullPointerException e) {}
        return ret;
    }

    /**
     * Outer vertical layout of each element: content is handed over before attach and placed in a
     * scroll body or a list when the view is attached.
     */
    protected class BaseView extends LinearLayout
    {
        private ViewGroup wrapper;
        public ScrollView scroller;
        public LinearLayout body;
        private View postOnBodyView;
        private ListView postListView;

        public BaseView(Context context) {
            super(context);
            setOrientation(LinearLayout.VERTICAL);
            setWeightSum(100);

            postOnBodyView = null;
            postListView = null;
            wrapper = null;
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            // A posted ListView takes precedence over any view posted to the body; it becomes the
            // wrapper and no ScrollView is made.
            if(postListView != null)
            {
                wrapper = postListView;
            }
            else
            {
                scroller = new ScrollView(getContext());
                body = new LinearLayout(getContext());
                body.setOrientation(LinearLayout.VERTICAL);
                body.setWeightSum(100);

                scroller.addView(body);
                if(postOnBodyView != null)
                    body.addView(postOnBodyView);

                wrapper = scroller;
            }
            // The wrapper fills the width and takes 85 of the 100 weight units of height.
            wrapper.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 85));

            this.addView(wrapper);
            setBackgroundColor(0xFFFFFFFF);

            requestLayout();
        }

        @Override
        public void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
        }

        @Override
        public void onDetachedFromWindow() {
            // All references are cleared on detach, so content has to be posted again before the
            // view is attached anew.
            super.onDetachedFromWindow();
            scroller = null;
            body = null;
            postOnBodyView = null;
            postListView = null;
            wrapper = null;
        }

        public void postListView(ListView v) { postListView = v; }
        /**
         * Before attach body is null, so the view is only stored and added in onAttachedToWindow;
         * after attach the previous view is removed and the new one added at once.
         */
        public void postOnBody(View v) {
            if(postOnBodyView != null && body != null)
                body.removeView(postOnBodyView);
            postOnBodyView = v;
            if(body != null)
                body.addView(postOnBodyView);
        }

        @SuppressWarnings("deprecation")
        @TargetApi(16)
        @Override
        public void setBackground(Drawable background) {
            // setBackground exists only from API 16, so older versions fall back to the deprecated
            // setBackgroundDrawable.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                super.setBackgroundDrawable(background);
            else
                super.setBackground(background);
        }
    }

    /**
     * With a delegate, the host animates this element away; without one, the activity's back
     * handling runs instead.
     */
    protected void transitionBack() {
        if(delegate!= null)
            delegate.elementWantDisappearAnimated(this, false);
        else
            getActivity().onBackPressed();
    }

    public String getName () {
        return name;
    }
}
