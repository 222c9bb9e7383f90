/*
 * Wraps a FragNavController that holds a single root stack, and turns each screen request into a
 * push, replace or pop of a freshly built fragment. init must run before any navigation: it
 * registers the root listener, initializes the controller on TAB1 (restoring the stack from a
 * saved bundle when one is given) and attaches the listener that tells BaseFragment screens when
 * they are popped. The root screen depends on whether Seaded.kasutaja is set when the controller
 * asks for it: MainFragment for a logged-in user, otherwise the user list. Most transitions share
 * one lazily built fade-in option; navigateKasutajad pushes without it.
 */
package kma.tellikma;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ncapdevi.fragnav.FragNavController;
import com.ncapdevi.fragnav.FragNavTransactionOptions;

import kma.tellikma.common.BaseFragment;
import kma.tellikma.data.Crm;
import kma.tellikma.data.Klient;
import kma.tellikma.data.Task;
import kma.tellikma.kaubad.KaubadFragment;
import kma.tellikma.kaubad.KaupFragment;
import kma.tellikma.kliendid.KlientFragment;
import kma.tellikma.kliendid.TaskFragment;
import kma.tellikma.kliendid.mmt.KliendikaartEditFragment;
import kma.tellikma.kliendid.mmt.KliendikaartFragment;
import kma.tellikma.kusitlused.GallupFragment;
import kma.tellikma.kusitlused.GallupidFragment;
import kma.tellikma.login.KasutajadFragment;
import kma.tellikma.login.LoginFragment;
import kma.tellikma.login.SeadedFragment;
import kma.tellikma.logistika.LogistikaFragment;
import kma.tellikma.logistika.PiimaautoFragment;
import kma.tellikma.muugiedendus.HinnaKaupFragment;
import kma.tellikma.muugiedendus.HinnauuringFragment;
import kma.tellikma.muugiedendus.OOSFragment;
import kma.tellikma.muugiedendus.OOSKaupFragment;
import kma.tellikma.tellimused.DokumendiSisuFragment;
import kma.tellikma.tellimused.DokumentFragment;
import kma.tellikma.tellimused.ViimasedTellimusedFragment;

public class ScreenNavigator {
    private final FragNavController fragNavController;
    FragNavTransactionOptions transactionOptions;

    /**
     * The root choice reads Seaded.kasutaja at the moment the controller asks, so it reflects the
     * login state at that time and not later changes.
     */
    private FragNavController.RootFragmentListener rootFragmentListener = new FragNavController.RootFragmentListener() {
        @Override
        public Fragment getRootFragment(int index) {
            if (Seaded.kasutaja != null)
                return MainFragment.newInstance();
            else
                return KasutajadFragment.newInstance();
        }

        @Override
        public int getNumberOfRootFragments() {
            // One root means the controller keeps a single stack, which is why init only uses
            // TAB1.
            return 1;
        }
    };

    public ScreenNavigator(FragNavController fragNavController) {
        this.fragNavController = fragNavController;
    }

    /**
     * The root listener is set before initialize because, without saved state, initialize builds
     * the root through it.
     */
    public void init(Bundle savedInstanceState) {
        fragNavController.setRootFragmentListener(rootFragmentListener);
        // With a non-null bundle the controller restores the saved stack instead of building a
        // fresh root.
        fragNavController.initialize(FragNavController.TAB1,savedInstanceState);
        fragNavController.setFragmentHideStrategy(1);

        fragNavController.setTransactionListener(transactionListener);
    }

    /** Set by init, and by BaseActivity.hosti for the screens that an Activity hosts. */
    FragNavController.TransactionListener transactionListener = new FragNavController.TransactionListener() {
        @Override
        public void onTabTransaction(Fragment fragment, int index) {
        }

        @Override
        public void onFragmentTransaction(Fragment fragment, FragNavController.TransactionType transactionType) {
            // Only pops are reported, and only to BaseFragment screens; pushes, replaces and other
            // fragment types get no callback.
            if (fragment instanceof BaseFragment && transactionType == FragNavController.TransactionType.POP)
                ((BaseFragment)fragment).onPop();
        }
    };

    /**
     * Must be called from the host's onSaveInstanceState so that the bundle later passed to init
     * holds the stack.
     */
    public void onSaveInstanceState(Bundle outState) {
        fragNavController.onSaveInstanceState(outState);
    }

    /**
     * Builds the options once and caches them in transactionOptions, so every caller shares the
     * same fade-in for entering and pop-entering; exit animations are left unset.
     */
    private FragNavTransactionOptions getTransaction() {
        if (transactionOptions == null) {
            FragNavTransactionOptions.Builder builder = new FragNavTransactionOptions.Builder();
            builder.setEnterAnimation(android.R.anim.fade_in);
            builder.setPopEnterAnimation(android.R.anim.fade_in);
            transactionOptions = builder.build();
        }
        return transactionOptions;
    }

    public FragNavController getFragNavController() {
        return fragNavController;
    }

    /**
     * Three steps: the current screen may consume the press itself; otherwise at the root it
     * returns false so the caller handles back; otherwise it pops one fragment. The cast assumes
     * the current fragment is a BaseFragment, so any other type throws ClassCastException.
     */
    public boolean navigateBack() {
        if (((BaseFragment)fragNavController.getCurrentFrag()).onBackPressed()) return true;
        if (fragNavController.isRootFragment()) return false;
        fragNavController.popFragment(getTransaction());
        return true;
    }

    public void navigateBack2() {
        // Pops the current screen and the one beneath it in one step, without asking either one
        // through onBackPressed.
        fragNavController.popFragments(2, getTransaction());
    }

    public void eemaldaFragmendid() {
        // Removes everything above the root; the root screen itself stays.
        fragNavController.clearStack();
    }

    public void navigateKasutaja(long kasutajaID) {
        fragNavController.pushFragment(SeadedFragment.newInstance(kasutajaID), getTransaction());
    }

    public void navigateKasutajad() {
        // Pushed without getTransaction, so this screen appears without the fade animation.
        fragNavController.pushFragment(KasutajadFragment.newInstance());
    }

    public void navigateLogin(long kasutajaID) {
        // Replaces the current fragment instead of pushing, so back does not return to the screen
        // it replaced.
        fragNavController.replaceFragment(LoginFragment.newInstance(kasutajaID), getTransaction());
    }

    public void navigateKlient(String kliendiKood) {
        // Seaded.kasTelema picks which of two client screens opens for the same client code.
        fragNavController.pushFragment(Seaded.kasTelema ? KliendikaartFragment.newInstance(kliendiKood) : KlientFragment.newInstance(kliendiKood), getTransaction());
    }

    public void navigateDokument(long dokumendiID) {
        fragNavController.pushFragment(DokumentFragment.newInstance(dokumendiID), getTransaction());
    }

    public void navigateUusDokument(String tüüp, int asukoht, Long laoId) {
        fragNavController.pushFragment(DokumentFragment.newInstance(tüüp, asukoht, laoId), getTransaction());
    }

    public void navigateDokumendiSisu(long dokumendiID) {
        fragNavController.pushFragment(DokumendiSisuFragment.newInstance(dokumendiID), getTransaction());
    }

    public void navigateViimasedTellimused(String kliendiKood) {
        fragNavController.pushFragment(ViimasedTellimusedFragment.newInstance(kliendiKood), getTransaction());
    }

    public void navigateKüsitlused(String kliendiKood, long kliendiID) {
        fragNavController.pushFragment(GallupidFragment.newInstance(kliendiKood, kliendiID), getTransaction());
    }

    public void navigateKüsitlus(long dokumendiID, long kliendiID) {
        fragNavController.pushFragment(GallupFragment.newInstance(dokumendiID, kliendiID, null, false), getTransaction());
    }

    public void navigateKüsitlus(long dokumendiID, long kliendiID, String kliendiKood) {
        fragNavController.pushFragment(GallupFragment.newInstance(dokumendiID, kliendiID, kliendiKood, false), getTransaction());
    }

    public void navigatePäevaKüsitlus(long kliendiID) {
        // Passes kliendiID in the first argument, where the overloads above pass dokumendiID, with
        // 0 second and the last flag true; the navigateKüsitlus overloads pass false.
        fragNavController.pushFragment(GallupFragment.newInstance(kliendiID, 0, null, true), getTransaction());
    }

    public void navigatePilt(String tootekood, long kliendiID, String keskmiseSuurusegaPildiNimi, boolean kasLaadidVeebist) {
        fragNavController.pushFragment(PiltFragment.newInstance(tootekood, kliendiID, keskmiseSuurusegaPildiNimi, kasLaadidVeebist), getTransaction());
    }

    public void navigateTask(Task task, Crm kasVisiit) {
        fragNavController.pushFragment(TaskFragment.newInstance(task, kasVisiit), getTransaction());
    }

    public void navigateKaubad(long kliendiID, String kliendiKood, String klient) {
        fragNavController.pushFragment(KaubadFragment.newInstance(kliendiID, kliendiKood, klient,false), getTransaction());
    }

    public void navigateKaup(String klient, long kliendiID, long dokumendiID, String laoKood, boolean väljaOnNegatiivneHind, String kliendikood) {
        fragNavController.pushFragment(KaupFragment.newInstance(klient, kliendiID, dokumendiID, laoKood, väljaOnNegatiivneHind, kliendikood), getTransaction());
    }

    public void navigateKaubaValik(String valiaKaup) {
        // Reuses KaubadFragment in selection mode: client ID 0, the given value in the second
        // slot, no client name and the last flag true, where navigateKaubad passes false.
        fragNavController.pushFragment(KaubadFragment.newInstance(0, valiaKaup, null, true), getTransaction());
    }

    public void navigateJoonkoodiPilt(String pealkiri) {
        // HtmlFragment gets only a title here and only a code in navigateKliendidMaakaardil; the
        // other argument is always null.
        fragNavController.pushFragment(HtmlFragment.newInstance(pealkiri, null), getTransaction());
    }

    public void navigateKliendidMaakaardil(String kood) {
        fragNavController.pushFragment(HtmlFragment.newInstance(null, kood), getTransaction());
    }

    public void navigateCrm(Long autoriID, String pealkiri, Integer kasVisiidi) {
        fragNavController.pushFragment(CrmFragment.newInstance(autoriID, pealkiri, kasVisiidi), getTransaction());
    }

    public void navigateKlientEdit(Long kliendiID, String kliendiKood) {
        fragNavController.pushFragment(KliendikaartEditFragment.newInstance(kliendiID, kliendiKood), getTransaction());
    }

    public void navigateOOSDokument(Long autoriID, String pealkiri, Long dokumendiID) {
        fragNavController.pushFragment(OOSFragment.newInstance(autoriID, pealkiri, dokumendiID), getTransaction());
    }

    public void navigateOOSKaup(long autoriID, String pealkiri) {
        fragNavController.pushFragment(OOSKaupFragment.newInstance(autoriID, pealkiri), getTransaction());
    }

    public void navigateHinnauuring(Long autoriID, String pealkiri, Long klientID) {
        fragNavController.pushFragment(HinnauuringFragment.newInstance(autoriID, pealkiri, klientID), getTransaction());
    }

    public void navigateHinnaKaup(long autoriID, String pealkiri) {
        fragNavController.pushFragment(HinnaKaupFragment.newInstance(autoriID, pealkiri), getTransaction());
    }

    public void navigateLogistika(String taust) {
        fragNavController.pushFragment(LogistikaFragment.newInstance(taust), getTransaction());
    }

    public void navigatePiimaauto(Klient klient, String taust) {
        fragNavController.pushFragment(PiimaautoFragment.newInstance(klient,taust), getTransaction());
    }

    public Fragment getCurrentFrag() {
        // The same fragment that navigateBack casts to BaseFragment.
        return fragNavController.getCurrentFrag();
    }

    public void navigateNotes(String kliendiKood) {
        fragNavController.pushFragment(NotesFragment.newInstance(kliendiKood), getTransaction());
    }

    public void navigateNote(Long autoriID, String klient) {
        fragNavController.pushFragment(NoteFragment.newInstance(autoriID, klient), getTransaction());
    }
}
