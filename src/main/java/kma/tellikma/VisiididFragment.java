/*
 * Lists the events stored in the local database and lets the user send them to the server. The
 * list merges event groups 0 and 3, plus group 1 unless the checkbox is ticked, and it is rebuilt
 * after a send, on returning to this screen and on each checkbox click. Tapping a row opens that
 * event by its ID. Sending shows a confirmation and a waiting dialog, and the listener is removed
 * in onStop so no callback reaches a stopped fragment.
 */
package kma.tellikma;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import kma.tellikma.common.BaseFragment;
import kma.tellikma.data.Crm;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.data.TellikmaDB;

public class VisiididFragment extends BaseFragment {

	public static Fragment newInstance() {
		return new VisiididFragment();
	}

	ListView listEvents;
	Button buttonSaada;
	TelliKmaServer saadaServer;
	TellikmaDB db = null;
	CheckBox checkBoxSaatmata;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = TellikmaDB.getInstance(getContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.visiidid, container, false);

		listEvents = view.findViewById(R.id.listEvents);
		buttonSaada = view.findViewById(R.id.buttonSaada);
		checkBoxSaatmata = view.findViewById(R.id.checkBoxSaatmata);

		// The send runs only after the user confirms the dialog.
		buttonSaada.setOnClickListener(v -> küsiKinnitust(R.string.saadaEventid, () -> sündmusteSaatmineAsync()));

		checkBoxSaatmata.setOnClickListener(v -> kuvaEvents());

		listEvents.setOnItemClickListener((parent, view1, position, id) -> {
			Crm crm = (Crm) parent.getItemAtPosition(position);
			getScreenNavigator().navigateCrm(crm.ID, null, null);
		});

		// Kept INVISIBLE rather than GONE, so the layout stays the same for users who may not
		// send.
		if (!Seaded.kasutaja.kasVõibVisiitiTeha()) buttonSaada.setVisibility(View.INVISIBLE);
		return view;
	}

	@Override
	public void onStop() {
		if (saadaServer != null) {
			saadaServer.setListener(null);
		}
		super.onStop();
	}

	@Override
	public void onPop() {
		uuenda();
	}


	private void sündmusteSaatmineAsync() {
		// Detaches the previous request's listener first, so only the latest send refreshes the
		// list.
		if (saadaServer != null) saadaServer.setListener(null);
		saadaServer = getUusTelliKmaServer(true);

		saadaServer.setListener(new TelliKmaServer.VeebiserverListener() {
			@Override
			public void onResult(Object result) {
				kuvaEvents();
			}

			@Override
			public void onError(Exception e) {
				// The list is rebuilt before the error is shown, so anything already sent before
				// the failure shows its new state.
				kuvaEvents();
				exception(e);
			}
		});
		näitaOotamiseAkent();
		saadaServer.saadaTelemaVisiidid();
	}

	@Override
	public void uuenda() {
		kuvaEvents();
	}

	private void kuvaEvents() {
		// Saves the first visible row and its pixel offset, because setting a new adapter resets
		// the scroll to the top.
		int ind = listEvents.getFirstVisiblePosition();
		View v = listEvents.getChildAt(0);
		int top = (v == null) ? 0 : (v.getTop());
		try {

			ArrayList<Crm> visiidid = db.getEvents(0);
			visiidid.addAll(db.getEvents(3));

			if (!checkBoxSaatmata.isChecked()) {
				visiidid.addAll(db.getEvents(1));
			}
			CrmAdapter adapter = new CrmAdapter(getContext(), visiidid);
			listEvents.setAdapter(adapter);
		} catch (Exception e) {
			exception(e);
		}
		// Runs even after an error, restoring the saved scroll position on whatever the list now
		// holds.
		listEvents.setSelectionFromTop(ind, top);

	}

}
