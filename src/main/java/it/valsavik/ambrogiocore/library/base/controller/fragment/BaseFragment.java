package it.valsavik.ambrogiocore.library.base.controller.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Base of the screens' fragments. The host activity must implement
 * {@link OnFragmentInteractionListener}; it is kept in mListener while the fragment is attached.
 */
public class BaseFragment extends Fragment {

    protected OnFragmentInteractionListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (OnFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Communication from the fragments travels across the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(BaseFragment fragment, String action, Bundle args);

        void onFragmentUpdateTitle(String title, Integer drawableRes);
    }
}
