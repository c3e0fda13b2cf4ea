/*
 * Fragment base that keeps a root view and returns its host as BaseActivity.
 */
package com.calnovel.cliniquevip.Activity.Base;

import android.app.Fragment;
import android.view.View;

public class BaseFragment extends Fragment {

	protected View root;
	
	public BaseActivity getAct(){
		return (BaseActivity)getActivity();
	}
}
