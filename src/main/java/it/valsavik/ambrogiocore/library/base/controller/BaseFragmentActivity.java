package it.valsavik.ambrogiocore.library.base.controller;

import android.support.v7.app.AppCompatActivity;

import it.valsavik.ambrogiocore.library.base.controller.fragment.BaseFragment;

/**
 * Base of the activities that host {@link BaseFragment}s: they receive the fragments'
 * interactions.
 */
public abstract class BaseFragmentActivity extends AppCompatActivity implements BaseFragment.OnFragmentInteractionListener {
}
