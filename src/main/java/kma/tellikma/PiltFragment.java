/*
 * Shows one stored picture with its comment, web-visibility flag, campaign and tags, and saves
 * every edit immediately. newInstance packs the file path, Crm id, product code and delete
 * permission into arguments. onCreate turns these into a PiltViewModel loaded from TellikmaDB, and
 * onCreateView binds that model to a PiltView. The fragment listens to the view only between
 * onStart and onStop. Deleting removes both the database row and the file.
 */
package kma.tellikma;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import kma.tellikma.common.BaseFragment;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.data.Kampaania;
import kma.tellikma.data.Pilt;
import kma.tellikma.data.TellikmaDB;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PiltFragment extends BaseFragment implements PiltView.PiltViewListener
{
	public static final String PARAM_PILT = "pilt";
	public static final String PARAM_CRM = "crm";
	public static final String PARAM_KAUP = "kaubakood";
	public static final String PARAM_KUSTUTAMINE = "kustutamine";

	TellikmaDB db = null;
	PiltViewModel model = new PiltViewModel();
	PiltView piltView;

	/**
	 * A crmId of 0 or less means no Crm record is loaded.
	 */
	public static PiltFragment newInstance(String piltFaili, long crmId, String kaubakood, boolean võimaldaKustutamine )
	{
		PiltFragment fragment = new PiltFragment();

		Bundle args = new Bundle();
		args.putString(PARAM_PILT, piltFaili);
		args.putLong(PARAM_CRM, crmId);
		args.putString(PARAM_KAUP, kaubakood);
		args.putBoolean(PARAM_KUSTUTAMINE, võimaldaKustutamine);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		db = TellikmaDB.getInstance( getContext() );

		Bundle args = getArguments();
		try
		{
			if ( args != null )
			{
				model.pildifailiTäielikNimi = args.getString(PARAM_PILT);
				// Records are looked up by the bare file name, so "/pildid/a.jpg" is searched as
				// "a.jpg".
				model.pildifailiNimi = new File( model.pildifailiTäielikNimi ).getName();
				model.pilt = db.getPilt( model.pildifailiNimi );

				if ( args.containsKey(PARAM_CRM) && args.getLong(PARAM_CRM) > 0 )
					model.pildiCrm = db.getCrm( args.getLong(PARAM_CRM) );

				if ( args.containsKey(PARAM_KAUP) )
					model.pildiKaubakood = args.getString(PARAM_KAUP);
				if ( args.containsKey(PARAM_KUSTUTAMINE) )
					model.kustutamine = args.getBoolean(PARAM_KUSTUTAMINE);
			}
		}
		catch (Exception ex)
		{
			// A failure is only logged and leaves the model partly filled; PiltView then hides the
			// controls that need the picture record or the Crm.
			Util.log(ex.getMessage());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		piltView = new PiltView(inflater, container);
		piltView.bind( model );

		return piltView.getRootView();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		EventBus.getDefault().register(this);

		// The listener is attached only here, after bind has run in onCreateView, so values set
		// while binding do not trigger saves.
		piltView.setListener(this);
		setTitle( model.pildifailiNimi );
	}

	@Override
	public void onStop()
	{
		EventBus.getDefault().unregister(this);
		piltView.setListener( null );
		super.onStop();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MessageEvent event)
	{
		// Rebuilds the tag chips when an event of this kind arrives.
		if ( event.liik == 34 )
			piltView.kuvaTagid();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.galeriipilt_menu, menu);
		menu.findItem(R.id.menuKustuta).setVisible( model.kasSaabKustutada() );
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemID = item.getItemId();

		if (itemID == R.id.menuKustuta)
		{
			küsiKinnitust(R.string.kustuta, () -> kustutaPilt() );
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void kustutaPilt()
	{
		try
		{
			// kustutame andmebaasist
			if ( model.pilt != null )
				db.kustutaPilt( model.pilt.failinimi );

			// kustutame ka faili
			File failPilt = new File( Uri.parse( model.pildifailiTäielikNimi).getPath() );
			if ( failPilt.exists() )
			{
				failPilt.delete();
			}
			// Leaves the screen only after both removals; if either throws, the error is shown and
			// the screen stays open.
			getScreenNavigator().navigateBack();
		}
		catch (Exception ex)
		{
			Viga.Näita( getContext(), ex);
		}
	}

	protected void salvestaPilt()
	{
		try
		{
			// Reloads the record instead of editing model.pilt, then copies every field from the
			// view, so each save writes the full current state.
			Pilt pilt = db.getPilt( model.pildifailiNimi );
			if ( pilt != null )
			{
				pilt.avalik = piltView.checkAvalik.isChecked();
				pilt.kommentaar = piltView.editKommentaar.getText().toString().trim();
				// An empty string is stored when no campaign is selected.
				pilt.kampaania = piltView.listKampaania.getSelectedItem() != null ? ( (Kampaania) piltView.listKampaania.getSelectedItem()).kood : "";
				// Joins the checked chip texts with ";" and skips blank ones, so "a", " ", "b"
				// become "a;b".
				pilt.tag = model.getTagidStr( piltView.getValitudTagid() );
				// A public picture without tags is not written, so the stored record keeps its old
				// values until a tag is chosen or the flag is cleared.
				if ( pilt.tag.length() > 0 || !pilt.avalik )
				{
					db.salvestaPilt( pilt );
					model.pilt = pilt;
				}
			}
		}
		catch (Exception ex)
		{
			Viga.Näita( getContext(),  ex );
		}
	}

	@Override
	public boolean onBackPressed()
	{
		// Keeps the user on the screen while the picture is public with no tag chosen, which is
		// the same state salvestaPilt refuses to store.
		if ( piltView != null && piltView.checkAvalik.isChecked() && piltView.getValitudTagid().size() == 0 )
		{
			toast(getString(R.string.puudub) + " tag");
			return true;
		}
		return super.onBackPressed();
	}

	@Override
	public void kommentaarMuutus()
	{
		// Each change notice saves at once, and a comment is saved after every edit to its text.
		salvestaPilt();
	}

	@Override
	public void nähtavVeebisMuutus()
	{
		salvestaPilt();
	}

	@Override
	public void kampaaniaMuutus()
	{
		salvestaPilt();
	}

	@Override
	public void tagMuutus()
	{
		salvestaPilt();
	}
}
