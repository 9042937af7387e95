/*
 * Fragment that only inflates the call_incoming_fragment layout, without attaching it to the
 * container; it keeps no state and sets no listeners.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DialingFragment extends Fragment {
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.call_incoming_fragment, container, false);
	}
}
