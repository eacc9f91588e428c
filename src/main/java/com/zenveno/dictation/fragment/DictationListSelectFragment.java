/*
 * Multi-select view of the saved dictations. Tapping a row toggles its selection, and the menu
 * selects all, clears all, shares the selected entries through a profile dialog, deletes them
 * after confirmation, or swaps back to the single-select list. The selection flag lives on the
 * Dictation objects in the dictations set, which is loaded once in onCreate. The adapter and the
 * menu actions read and change that same set.
 */
package com.zenveno.dictation.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenveno.dictation.DictationsActivity;
import com.zenveno.dictation.R;
import com.zenveno.dictation.adapters.DictationAdapter;
import com.zenveno.dictation.adapters.ProfileDialogAdapter;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.model.DictationManager;
import com.zenveno.dictation.sharing.SharingManager;

import java.util.HashSet;
import java.util.Set;

public class DictationListSelectFragment extends ListFragment {
	/**
	 * Loaded once per fragment instance; deletions remove entries from it, and it is not reloaded
	 * on resume.
	 */
	private Set<Dictation> dictations;
	
	/**
	 * Holds the profile dialog so onResume can dismiss it when the user returns, for example after
	 * sharing.
	 */
	private Dialog dialog;
	
	private DictationAdapter dictationAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		
		DictationManager recMgr = new DictationManager(getActivity());
		dictations = recMgr.getDictations();
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.fragment_dictationlist_select, container, false);
		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		inflater.inflate(R.menu.dictationslistselectmenu, menu);
		
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// Dismisses any profile dialog still open from an earlier share before the list is
		// rebuilt.
		if (dialog != null) {
			dialog.dismiss();
		}
		
		initViews();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Dictation rec = (Dictation) getListView().getItemAtPosition(position);
		// Flips the flag on the shared Dictation object, and the redraw then shows the new state.
		rec.setSelected(!rec.isSelected());
		
		dictationAdapter.notifyDataSetChanged();
		super.onListItemClick(l, v, position, id);
	}
	
	private void initViews() {
		// The last argument is true here, while the single-select list passes false.
		dictationAdapter = new DictationAdapter(getActivity(), R.layout.dictationrow, dictations, true);
		setListAdapter(dictationAdapter);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Goes back to the plain list and clears the activity's multi-select flag.
		if (item.getItemId() == R.id.singleselect) {
			// Change to view self
			Fragment listFragment = new DictationListFragment();
			((DictationsActivity) getActivity()).setMultiSelect(false);
			
			FragmentManager fm = getFragmentManager();
			// Replace the new fragment
			android.app.FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(android.R.id.content, listFragment);
			transaction.commit();
			return true;
		} else if (item.getItemId() == R.id.selectall) {
			for (Dictation dictation : dictations) {
				dictation.setSelected(true);			
			}
			dictationAdapter.notifyDataSetChanged();
			return true;
		} else if (item.getItemId() == R.id.unselectall) {
			for (Dictation dictation : dictations) {
				dictation.setSelected(false);			
			}
			dictationAdapter.notifyDataSetChanged();
			return true;
		} else if (item.getItemId() == R.id.sharedictationsmenu) {
			// Gathers only the selected entries, so the profile dialog receives exactly what is
			// checked.
			Set<Dictation> recordings = new HashSet<Dictation>();

			for (Dictation dictation : dictations) {
				if (dictation.isSelected()) {
					recordings.add(dictation);
				}
			}
			
			
			// With nothing selected no dialog appears; like the delete branch, this branch falls
			// through to super rather than returning true.
			if (recordings.size() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.selectprofile);
				final ListView listView = new ListView(getActivity());
				listView.setAdapter(new ProfileDialogAdapter(getActivity(), R.layout.profiledialogrow, new SharingManager(
						getActivity()).getConfiguredProfiles(), recordings));

				builder.setView(listView);

				dialog = builder.create();
				dialog.show();
			}
			
		} else if (item.getItemId() == R.id.deleteall) {
			// Declared final so the dialog's click listener can use it.
			final Set<Dictation> recordings = new HashSet<Dictation>();

			for (Dictation dictation : dictations) {
				if (dictation.isSelected()) {
					recordings.add(dictation);
				}
			}
			
			if (recordings.size() > 0) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(R.string.confirmdeletedictations)
						.setTitle(R.string.deletedictation)
						.setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The loop runs over the separate recordings set, so removing from
								// dictations does not change the set being iterated.
								for (Dictation dictation : recordings) {
									dictations.remove(dictation);
									dictation.delete();
									
								}
								
								// Clears the selection on the remaining entries before the list is
								// rebuilt.
								for (Dictation dictation : dictations) {
									dictation.setSelected(false);			
								}
								
								// A new adapter is built over the reduced set.
								initViews();
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							// Cancel does nothing more; the dialog closes by default.
							public void onClick(DialogInterface dialog, int id) {

							}
						});
						AlertDialog alert = builder.create();
						alert.show();
			}
			
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		
		super.onPause();
	}
	
	
}
