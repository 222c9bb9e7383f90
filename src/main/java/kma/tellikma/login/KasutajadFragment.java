/*
 * Lists the accounts stored in KasutajadDB and lets the user pick, create or delete one. onStart
 * picks the only account by itself when no user is set in Seaded and exactly one exists, otherwise
 * it fills the ArrayAdapter. Picking an account either opens the login screen with its ID or posts
 * MessageEvent 19 with the account. A context menu deletes an account and its database after
 * confirmation, hiding the delete option for the signed-in user.
 */
package kma.tellikma.login;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.Viga;
import kma.tellikma.common.BaseFragment;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.data.Kasutaja;
import kma.tellikma.data.KasutajadDB;

import org.greenrobot.eventbus.EventBus;

public class KasutajadFragment extends BaseFragment {

    ListView listKasutajad;
    Button buttonUus;
    KasutajadDB db = null;
    ArrayAdapter<Kasutaja> kasutajadAdapter;

    public static Fragment newInstance() {
        Fragment fragment = new KasutajadFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = new KasutajadDB(getContext());
        // Created before the view exists so onCreateView can attach it; each row shows the
        // Kasutaja through ArrayAdapter's use of toString.
        kasutajadAdapter = new ArrayAdapter<>(getContext(), R.layout.item_lihtne);
    }

    @Override
    public void onStart() {
        super.onStart();

        ArrayList<Kasutaja> kasutajad = db.getKasutajad();
        // Automatic choice happens only with nobody signed in and exactly one account; with zero
        // or several accounts the list is shown instead.
        if (Seaded.kasutaja == null && kasutajad.size() == 1)
            kasutajaValitud(kasutajad.get(0));
        else
            kuvaKasutajad();
        setTitle(getString(R.string.kasutajateHaldus));

    }

    @Override
    public void onPop() {
        kuvaKasutajad();
        setTitle(getString(R.string.kasutajateHaldus));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.kasutajad, container, false);

        buttonUus = rootView.findViewById(R.id.buttonUusKasutaja);
        // Navigates with ID 0 rather than the ID of any stored account.
        buttonUus.setOnClickListener(v -> getScreenNavigator().navigateKasutaja(0));

        listKasutajad = rootView.findViewById(R.id.listViewKasutajad);
        listKasutajad.setAdapter(kasutajadAdapter);

        listKasutajad.setOnItemClickListener((parent, view, position, id) -> {
            Kasutaja kasutaja = kasutajadAdapter.getItem(position);
            // Taps do nothing while a user is signed in, so the list then serves only for adding
            // and deleting.
            if (Seaded.kasutaja == null && kasutaja != null) {
                kasutajaValitud(kasutaja);
            }
        });
        registerForContextMenu(listKasutajad);

        return rootView;
    }

    /**
     * Accounts for which kasLogin is true go to the login screen; all others post event 19 at
     * once, with no credentials asked.
     */
    private void kasutajaValitud(Kasutaja kasutaja) {
        // Kui on määratud kasutajanimi, siis küsin sisselogimislehte
        if (kasutaja.kasLogin())
            getScreenNavigator().navigateLogin(kasutaja.ID);
        else
            EventBus.getDefault().post(new MessageEvent(19, kasutaja));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        android.view.MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.kasutaja_context_menu, menu);

        // The cast holds because the menu was registered for the ListView, which supplies
        // AdapterContextMenuInfo with the pressed row's position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Kasutaja kasutaja = (Kasutaja) listKasutajad.getItemAtPosition(info.position);
        // Sisseloginud kasutajat kustutada ei saa
        if (kasutaja != null && Seaded.kasutaja != null && kasutaja.ID == Seaded.kasutaja.ID)
            menu.findItem(R.id.menuKustuta).setVisible(false);
        else
            menu.findItem(R.id.menuKustuta).setVisible(true);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Kasutaja kasutaja = (Kasutaja) listKasutajad.getItemAtPosition(info.position);
        if (item.getItemId() == R.id.menuKustuta) {
            // Deletion and the list refresh run only in the confirmation callback; the account is
            // captured when the menu item is chosen.
            küsiKinnitust(R.string.teade_kustutadaKasutaja,
                () -> {
                        kustutaKasutaja(kasutaja);
                        kuvaKasutajad();
            });
            return true;
        }

        return super.onContextItemSelected(item);
    }

    private void kustutaKasutaja(Kasutaja kasutaja) {
        if (kasutaja != null) {
            try {
                db.kustutaKasutaja(kasutaja.ID);
                // After removing the record, the account's own database named by andmebaas is
                // deleted too; if the record removal throws, the database is kept and the error is
                // shown.
                getActivity().deleteDatabase(kasutaja.andmebaas);
            } catch (Exception e) {
                Viga.Näita(getContext(), e);
            }
        }
    }

    /**
     * Clearing first keeps repeated calls from onStart and onPop from duplicating rows; on failure
     * the database is closed and the list may be left partly filled.
     */
    protected void kuvaKasutajad() {
        ArrayList<Kasutaja> kasutajad = db.getKasutajad();

        kasutajadAdapter.clear();
        try {
            for (Kasutaja kasutaja : kasutajad) {
                kasutajadAdapter.add(kasutaja);
            }
        } catch (Exception e) {
            db.close();
            Viga.Näita(getContext(), e);
        }
    }

}
