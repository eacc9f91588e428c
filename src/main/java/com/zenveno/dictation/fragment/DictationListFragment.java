/*
 * Shows the saved dictations as a list and reloads them on every resume. A tap opens the details
 * activity, a long press asks before deleting, and the new-dictation button creates an entry and
 * opens the dictation activity, both passing the entry's UUID. The options menu can swap this
 * fragment for the multi-select fragment.
 */
package com.zenveno.dictation.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenveno.dictation.DetailsActivity;
import com.zenveno.dictation.DictationActivity;
import com.zenveno.dictation.DictationsActivity;
import com.zenveno.dictation.R;
import com.zenveno.dictation.adapters.DictationAdapter;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.model.DictationManager;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.utils.Utils;

import java.util.Set;

public class DictationListFragment extends ListFragment {
	
	/**
	 * The static classes and factory are read each time an activity is launched or an entry is
	 * created, so reassigning them changes what later clicks do.
	 */
	public static Class newDictationClass = DictationActivity.class;
	public static Class detailsActivityClass = DetailsActivity.class;
	
	public static IDictationFactory dictationFactory = new DictationFactory();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// called.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		inflater.inflate(R.menu.dictationslistmenu, menu);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == R.id.multipleselectmenu) {
			// Switching happens only when at least one dictation exists; otherwise control falls
			// through to super, which handles the item.
			if (new DictationManager(getActivity()).getDictations().size() > 0) {
				
				Fragment listSelectFragment = new DictationListSelectFragment();
				((DictationsActivity) getActivity()).setMultiSelect(true);
				
				FragmentManager fm = getFragmentManager();
				// Replace the new fragment
				android.app.FragmentTransaction transaction = fm.beginTransaction();
				// Replaces whatever fills the activity's content view, so the select fragment
				// takes this fragment's place.
				transaction.replace(android.R.id.content, listSelectFragment);
				transaction.commit();
				
				return true;
			}
			
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.fragment_dictationlist, container, false);
		
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		// Rebuilding here picks up entries added or deleted while another activity was in front.
		initViews();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Dictation rec = (Dictation) getListView().getItemAtPosition(position);
		
		// Start details activity
		Intent details = new Intent(getActivity(), detailsActivityClass);
		
		// The key is the prefix plus PreferenceKeys.UUID, and the receiving activity must read the
		// UUID under the same key.
		details.putExtra("com.zenveno.dictation.record_" + PreferenceKeys.UUID, rec.getUuid());
		startActivity(details);
		
		super.onListItemClick(l, v, position, id);
	}
	
	private void initViews() {
		
		DictationManager recMgr = new DictationManager(getActivity());
		Set<Dictation> recs = recMgr.getDictations();
		// The adapter gets the set just loaded from DictationManager, so the list reflects storage
		// at resume time.
		setListAdapter(new DictationAdapter(getActivity(), R.layout.dictationrowwocb, recs, false));
		
		// Returning true from the long-click handler consumes the event, so a long press does not
		// also trigger onListItemClick.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				
				final Dictation dictation = (Dictation) getListView().getItemAtPosition(position);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				// Not cancelable, so the dialog closes only through Yes or No.
				builder.setCancelable(false);
				builder.setTitle(getString(R.string.deletedictation) + ": " + dictation.getDescription() + "?");
				builder.setInverseBackgroundForced(true);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// After deleting, the list is rebuilt from a fresh DictationManager query
						// so the removed entry disappears.
						dictation.delete();
						
						getListView().setAdapter(
								new DictationAdapter(getActivity(), R.layout.dictationrow, new DictationManager(getActivity()).getDictations(),
										false));
						
					}
				});
				
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						dialog.dismiss();
					}
				});
				
				AlertDialog dialog = builder.create();
				dialog.show();
				
				return true;
			}
			
		});
		
		getView().findViewById(R.id.newdictationbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		
				// The limit applies only in the free version: with 5 or more entries the error
				// dialog is shown and nothing is created, and with 4 a fifth entry is created.
				if (Utils.isFreeVersion(getActivity())) {
					// Max 5
					if (new DictationManager(getActivity()).getDictations().size() >= 5) {

						Utils.showErrorDialog("Free version restriction", "You can only create 5 entries in the free version.", getActivity());
						
						return;
					}
				}

				
				// Creation goes through the static factory, so the concrete Dictation comes from
				// whatever dictationFactory holds.
				Dictation dict = dictationFactory.create(getActivity());
				dict.describeContents();

				getListView().setAdapter(
						new DictationAdapter(getActivity(), R.layout.dictationrow, new DictationManager(getActivity()).getDictations(), false));
				
				// The new dictation's UUID is passed under the same key the details intent uses.
				Intent i = new Intent(getActivity().getApplicationContext(), newDictationClass);
				i.putExtra("com.zenveno.dictation.record_" + PreferenceKeys.UUID, dict.getUuid());
				
				startActivity(i);
				
			}
		});
	}
	
}
