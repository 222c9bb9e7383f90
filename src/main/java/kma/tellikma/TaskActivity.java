/*
 * Screen for creating a new task or completing an existing one for a client named in the intent
 * extras, with optional photos. onCreate builds a Task from the extras and finishes at once if the
 * client cannot be loaded. It then picks the existing-task layout when the id is positive, and
 * otherwise the new-task layout, which also loads the client's agents. Three TelliKmaServer
 * fields, one each for agents, photos and sending, are replaced per request with the old listener
 * detached. Their replies hide the waiting window before updating the screen. Camera results
 * append a new Pilt to task.pildid, which kuvaFotod then shows.
 */
package kma.tellikma;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import kma.tellikma.controls.KuupaevaValik;
import kma.tellikma.controls.OotamiseAken;
import kma.tellikma.controls.OtsingListView;
import kma.tellikma.controls.PiltideNimekiri;
import kma.tellikma.data.Crm;
import kma.tellikma.data.Kasutaja;
import kma.tellikma.data.Klient;
import kma.tellikma.data.Pilt;
import kma.tellikma.data.Task;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.usecase.FailiHaldus;

public class TaskActivity extends BaseActivity
{
	/**
	 * Request codes for onActivityResult. Only FOTO is acted on there, but every result, SUURPILT
	 * included, reaches the closing kuvaFotod call.
	 */
	private static final int FOTO = 1;
	private static final int SUURPILT = 2;

	TextView textTaskiNimetus;
	EditText editTaskiNimetus;
	EditText editTaskiKommentaar;
	Spinner listKasutaja;
	View viewFoto;
	PiltideNimekiri piltideNimekiri;
	ImageButton buttonKaamera;
	ImageButton buttonKasutajaOtsing;
	Button buttonSalvesta;
	KuupaevaValik kuupäevaValik;
	
	/**
	 * One server object per kind of request, so the reply of each kind can be ignored on its own
	 * by clearing its listener.
	 */
	TelliKmaServer agendidServer;
	TelliKmaServer saatmineServer;
	TelliKmaServer pildidServer;
	
	private Klient klient = null;
	private TellikmaDB db = null;
	private Task task = null;
	private Crm crm;
	private ArrayList<Kasutaja> kliendiAgendid = null;
	public ArrayList<Pilt> pildid = new ArrayList<>();
	/**
	 * Target file of the pending camera request. onActivityResult reads it to build the new Pilt.
	 */
	File pildiFail = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Seaded.setTheme(this);
		
		db = TellikmaDB.getInstance(this);
		setContentView(R.layout.task);

		task = new Task();

		// Any exception while reading extras is swallowed. If it happens before klient is loaded,
		// klient stays null and the activity finishes below.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			try
			{
				klient = db.getKlient(extras.getString("kliendikood"));
				task.taskID = extras.getLong("id");
				task.kliendikood = extras.getString("kliendikood");
				task.nimetus = extras.getString("nimetus");
				task.kommentaar = extras.getString("kommentaar");
				task.setPildid(extras.getString("pilt"));
				if (extras.containsKey("kasutaja"))
				{
					task.kasutaja = extras.getString("kasutaja");
				}
				if (extras.containsKey("crm"))
				{
					crm = db.getCrm(extras.getLong("crm"));
				}
			}
			catch (Exception ex)
			{
			}
		}

		if (klient == null)
		{
			finish();
			return;
		}
		textTaskiNimetus = findViewById(R.id.textTaskiNimetus);
		editTaskiKommentaar = (EditText) findViewById(R.id.editTaskiKommentaar);
		editTaskiNimetus = (EditText) findViewById(R.id.editTaskiNimetus);
		kuupäevaValik = (KuupaevaValik) findViewById(R.id.kuupäevaValik);
		listKasutaja = (Spinner) findViewById(R.id.spinnerKasutaja);
		textTaskiNimetus.setText(task.nimetus);
		editTaskiNimetus.setText(task.nimetus);
		editTaskiKommentaar.setText(task.kommentaar);

		TextView textKliendiNimi = (TextView) findViewById(R.id.textKliendiNimi);
		textKliendiNimi.setText(klient.nimi);

		buttonSalvesta = findViewById(R.id.buttonSalvesta);
		buttonKasutajaOtsing = findViewById(R.id.buttonKasutajaOtsing);
		
		// The deadline is stored as date-only millis, and clearing the picker stores 0, which
		// TaskAdapter treats as no deadline.
		kuupäevaValik.setListener(date -> {
			if (date != null)
			{
				task.tähtaeg = Util.getDateOnlyMillis(date.getTime());
			}
			else
			{
				task.tähtaeg = 0;
			}
		});

		buttonSalvesta.setOnClickListener(v -> saadaValitudTaskAsync());

		viewFoto = findViewById(R.id.viewFoto);
		piltideNimekiri = findViewById(R.id.piltideNimekiri);
		piltideNimekiri.setListener(new PiltideNimekiri.PiltideNimekiriListener()
		{
			@Override
			public void piltValitud(Pilt pilt)
			{
				näitaPiltiSuurelt(pilt);
			}

			@Override
			public void märgistusMuutus(ArrayList<Pilt> märgitudPildid)
			{
			}

		});

		buttonKaamera = (ImageButton) findViewById(R.id.buttonKaamera);
		buttonKaamera.setOnClickListener(view -> {
			// Disabling the button for 500 ms keeps a quick double tap from starting two camera
			// intents.
			buttonKaamera.setEnabled(false);
			buttonKaamera.postDelayed(() -> buttonKaamera.setEnabled(true), 500);

			try
			{
				// Without camera permission the handler returns without starting the camera.
				if (!Util.kaameraÕigus(TaskActivity.this))
				{
					return;
				}

				try
				{
					File path = new File(FailiHaldus.getTaskiPildiKataloog());
					path.mkdirs();
					String failinimi = getTaskiPildiFailiNimi();
					pildiFail = new File(path, failinimi);
					startActivityForResult(Util.getKaameraIntent(TaskActivity.this, pildiFail), FOTO);
				}
				catch (Exception ex)
				{
					Viga.Näita(TaskActivity.this, ex);
				}
			}
			catch (Exception ex)
			{
			}
		});

		buttonKasutajaOtsing.setOnClickListener(view -> kuvaKasutajaOtsing());

		// The photo area appears only when the user setting allows task photos and a crm record
		// came with the extras.
		if (Seaded.kasutaja.taskiPilt && crm != null)
		{
			viewFoto.setVisibility(View.VISIBLE);
		}
		else
		{
			viewFoto.setVisibility(View.GONE);
		}

		// A positive taskID means an existing task. The save button then marks it done instead of
		// creating it, and agents are not loaded.
		if (task.taskID > 0)
		{
			findViewById(R.id.viewVanaTask).setVisibility(View.VISIBLE);
			findViewById(R.id.viewUusTask).setVisibility(View.GONE);
			buttonSalvesta.setText(getString(R.string.taskTehtud));
		}
		else
		{
			findViewById(R.id.viewUusTask).setVisibility(View.VISIBLE);
			findViewById(R.id.viewVanaTask).setVisibility(View.GONE);
			buttonSalvesta.setText(getString(R.string.salvesta));
			getKliendiAgendidAsync();
		}

		// Photos named on the task are fetched from the server first, and kuvaFotod runs only in
		// the reply.
		if (task.pildid.size() > 0)
		{
			laePildidAsync();
		}

		setTitle(getString(R.string.app_name) + " - " + getString(R.string.task));
	}

	@Override
	protected void onDestroy()
	{
		// Listeners are detached so a late server reply does not touch this destroyed activity.
		super.onDestroy();
		if (agendidServer != null)
		{
			agendidServer.setListener(null);
		}
		if (saatmineServer != null)
		{
			saatmineServer.setListener(null);
		}
		if (pildidServer != null)
		{
			pildidServer.setListener(null);
		}
	}

	/** kuvab kasutaja otsingu */
	private void kuvaKasutajaOtsing()
	{
		// The spinner gets an adapter only once kuvaKliendiAgendid finds more than one entry, so
		// the search does nothing until agents have loaded.
		if (this.listKasutaja.getAdapter() == null)
		{
			return;
		}
		OtsingListView otsingListView = new OtsingListView(this);
		otsingListView.koostaSpinnerile(listKasutaja);
		otsingListView.kuvaPopup(listKasutaja);
	}

	/** laeb asünkroonselt kliendi agendid */
	private void getKliendiAgendidAsync()
	{
		// Detaching the previous listener means a reply to an earlier request is ignored.
		if (this.agendidServer != null)
		{
			this.agendidServer.setListener(null);
		}
		this.agendidServer = getUusTelliKmaServer();
		this.agendidServer.setListener(new TelliKmaServer.VeebiserverListener()
		{
			@SuppressWarnings("unchecked")
			@Override
			public void onResult(Object result)
			{
				OotamiseAken.peida();
				// A blank Kasutaja labelled with the kõik string goes to index 0.
				// saadaValitudTaskAsync treats position 0 as no agent chosen.
				kliendiAgendid = (ArrayList<Kasutaja>) result;
				Kasutaja tyhi = new Kasutaja();
				tyhi.kasutajanimi = getString(R.string.kõik);
				kliendiAgendid.add(0, tyhi);
				kuvaKliendiAgendid();
			}

			@Override
			public void onError(Exception ex)
			{
				OotamiseAken.peida();
				Viga.Näita(TaskActivity.this, ex);
			}
		});

		OotamiseAken.näita(this);
		this.agendidServer.getKliendiAgendid(task.kliendikood);
	}

	/** laeb asünkroonselt taski fotod */
	private void laePildidAsync()
	{
		if (this.pildidServer != null)
		{
			this.pildidServer.setListener(null);
		}
		this.pildidServer = getUusTelliKmaServer();
		this.pildidServer.setListener(new TelliKmaServer.VeebiserverListener()
		{
			@Override
			public void onResult(Object result)
			{
				OotamiseAken.peida();
				kuvaFotod();
			}

			@Override
			public void onError(Exception ex)
			{
				OotamiseAken.peida();
				Viga.Näita(TaskActivity.this, ex);
			}
		});

		OotamiseAken.näita(this);
		this.pildidServer.getTaskiPildid(task.pildid);
	}

	/** kuvab fotod */
	private void kuvaFotod()
	{
		task.eemaldaPuuduvadPildid();	
		// An empty photo list hides the strip. Otherwise the photos are bound from the task photo
		// directory.
		if (task == null || task.pildid.size() == 0)
		{
			piltideNimekiri.setVisibility(View.GONE);
		}
		else
		{
			try
			{
				piltideNimekiri.bindPildid(FailiHaldus.getTaskiPildiKataloog(), task.pildid, false);
			}
			catch (Exception ex)
			{
				Viga.Näita(this, ex);
			}
		}
	}

	/** koostab kliendi agentide nimekirja */
	public void kuvaKliendiAgendid()
	{
		// A size of 1 means only the placeholder is present. For example, a reply with zero agents
		// gives size 1, and the whole agent row is hidden.
		if (kliendiAgendid == null || kliendiAgendid.size() <= 1)
		{
			findViewById(R.id.viewKasutaja).setVisibility(View.GONE);
			return;
		}
		
		ArrayAdapter<Kasutaja> adapter = new ArrayAdapter<Kasutaja>(this, android.R.layout.simple_spinner_item, kliendiAgendid);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		listKasutaja.setAdapter(adapter);

		// Agents are matched by kasutajanimi. With no match the spinner stays at position 0, the
		// placeholder.
		for (Kasutaja agent : kliendiAgendid)
		{
			if (agent.kasutajanimi.equals(task.kasutaja))
			{
				// valib taskil juba määratud kasutaja
				listKasutaja.setSelection(kliendiAgendid.indexOf(agent), false);
				break;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a successful camera return adds a photo. Any other result still refreshes the list
		// below.
		if (requestCode == FOTO && resultCode == RESULT_OK)
		{
			if (pildiFail != null && pildiFail.exists())
			{
				// A fotoSuurus of 0 or less keeps the camera image at its original size.
				if (Seaded.kasutaja.fotoSuurus > 0)
				{
					Util.muudaPildiSuurust(pildiFail.getPath(), Seaded.kasutaja.fotoSuurus);
				}

				Pilt pilt = new Pilt();
				// kasUus is passed on as the kustutamine extra when the photo is opened large.
				pilt.kasUus = true;
				pilt.taskID = task.taskID;
				pilt.aeg = System.currentTimeMillis();
				pilt.kliendikood = task.kliendikood;
				pilt.failinimi = pildiFail.getName();
				task.pildid.add(pilt);
			}
		}
		kuvaFotod();
	}

	/** saadab valitud taski asünkroonselt */
	protected void saadaValitudTaskAsync()
	{
		// For an existing task only the comment is taken, and the task is marked done. For a new
		// task the name is taken, plus the agent's user name when a real agent above position 0 is
		// selected.
		if (task.taskID > 0)
		{
			task.kommentaar = editTaskiKommentaar.getText().toString().trim();
			task.täidetud = true;
		}
		else
		{	
			task.nimetus = editTaskiNimetus.getText().toString().trim();
			if (listKasutaja.getSelectedItemPosition() > 0 && listKasutaja.getSelectedItem() != null)
			{
				task.kasutaja = ((Kasutaja) listKasutaja.getSelectedItem()).kasutajanimi;
			}
		}
		
		if (this.saatmineServer != null)
		{
			this.saatmineServer.setListener(null);
		}
		this.saatmineServer = getUusTelliKmaServer();
		this.saatmineServer.setListener(new TelliKmaServer.VeebiserverListener()
		{
			@Override
			public void onResult(Object result)
			{
				// On success the task name goes back to the caller and the screen closes. On error
				// the screen stays open with the entered values.
				OotamiseAken.peida();
				Intent intent = new Intent();
				intent.putExtra("task", task.nimetus);
				setResult(RESULT_OK, intent);
				finish();
			}

			@Override
			public void onError(Exception ex)
			{
				OotamiseAken.peida();
				Viga.Näita(TaskActivity.this, ex);
			}
		});

		OotamiseAken.näita(this);
		this.saatmineServer.saadaTask(task, crm);
		
	}

	/** näitab kaamerapilti suurelt */
	private void näitaPiltiSuurelt(Pilt pilt)
	{
		// A missing file is only logged, and nothing opens.
		File pildifail = FailiHaldus.getTaskiPildiFail(pilt);
		if (pildifail.exists())
		{
			try
			{
				Intent intent = new Intent();
				intent.setClass(this, PiltActivity.class);
				intent.putExtra("pilt", pildifail.toURL().toString());
				intent.putExtra("kustutamine", pilt.kasUus);
				startActivityForResult(intent, SUURPILT);
			}
			catch (MalformedURLException e)
			{
				Util.log(e.getMessage());
			}

		}
		else
		{
			Util.log("taski pilt puudub: " + pilt.toString());
		}
	}

	
	/** koostab taski pildifaili nime */
	protected String getTaskiPildiFailiNimi()
	{
		// A null kliendikood becomes "null" here. For kliendikood A1 the result is A1_ followed by
		// 14 timestamp digits and .jpg, before forbidden characters are removed.
		String nimi = task.kliendikood + "";
		nimi += "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis());
	
		return Util.eemaldaFailiNimesKeelatudMärgid(nimi + ".jpg");
	}
}
