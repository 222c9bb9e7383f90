/*
 * Builds the main screen's tab bar and pager. koostaTabid fills tabFragmendid with the fragment
 * classes allowed by the Seaded flags and the user's autojuht role. Both the FragmentStateAdapter
 * and the TabLayoutMediator read that list by position, the first to create pages and the second
 * to label tabs. Tab selections are reported to the MainViewListener, which MainFragment sets in
 * onStart and clears in onStop. The badges for unsent events and documents are taken while tabs
 * are labelled and are later updated through the bind methods.
 */
package kma.tellikma;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;

import kma.tellikma.controls.BaseViewMVC;
import kma.tellikma.kaubad.KaubadFragment;
import kma.tellikma.kliendid.mmt.KliendidFragment;
import kma.tellikma.toolaud.ToolaudFragment;

public class MainView extends BaseViewMVC {
    Context context;
    MainViewListener listener;
    ViewPager2 viewPager;
    TabLayout tabLayout;
    BadgeDrawable badgeSündmused, badgeDokumendid;
    FragmentAdapter adapter;
    /**
     * The order of this list is the order of the pages and tabs; index i is both the pager
     * position and the tab position.
     */
    ArrayList<Class> tabFragmendid = new ArrayList<>();

    public class FragmentAdapter extends FragmentStateAdapter {

        public FragmentAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            if(position >= tabFragmendid.size())
                return null;
            // Two classes named KliendidFragment are told apart here: the fully qualified
            // kma.tellikma.kliendid one and the imported mmt one.
            if(tabFragmendid.get(position) == ToolaudFragment.class)
                return ToolaudFragment.newInstance();
            else if(tabFragmendid.get(position) == kma.tellikma.kliendid.KliendidFragment.class)
                return kma.tellikma.kliendid.KliendidFragment.newInstance();
            else if(tabFragmendid.get(position) == KliendidFragment.class)
                return KliendidFragment.newInstance();
            else if(tabFragmendid.get(position) == KaubadFragment.class)
                return KaubadFragment.newInstance();
            else if(tabFragmendid.get(position) == AjaluguFragment.class)
                return AjaluguFragment.newInstance();
            else if(tabFragmendid.get(position) == VisiididFragment.class)
                return VisiididFragment.newInstance();
            else if(tabFragmendid.get(position) == DokumendidFragment.class)
                return DokumendidFragment.newInstance();
            return null;
        }

        @Override
        public int getItemCount() {
            return tabFragmendid.size();
        }
    }

    public MainView(LayoutInflater layoutInflater, ViewGroup rootViewGroup, FragmentManager fragmentManager,
                    Lifecycle lifecycle) {
        context = layoutInflater.getContext();
        rootView = layoutInflater.inflate(R.layout.view_main, rootViewGroup, false);
        viewPager = rootView.findViewById(R.id.viewPager);
        tabLayout = rootView.findViewById(R.id.tabLayout);

        // At most four tabs are ever added, so a limit of 10 keeps every tab's fragment created.
        viewPager.setOffscreenPageLimit(10);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Positions outside the list are ignored, and with no listener set, such as before
                // onStart or after onStop, tab changes are not reported.
                if(listener != null && tab.getPosition() < tabFragmendid.size())
                    listener.tabVahetus(tabFragmendid.get(tab.getPosition()), tab.getPosition());
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        koostaTabid(fragmentManager, lifecycle);
    }

    public void setListener(MainViewListener listener) { this.listener = listener; }

    /**
     * The badge shows the count and hides at zero; if no visits tab was built, the badge is null
     * and the call does nothing.
     */
    public void bindSündmusteArv(int sündmusteArv) {
        if(badgeSündmused != null) {
            badgeSündmused.setNumber(sündmusteArv);
            badgeSündmused.setVisible(sündmusteArv > 0);
        }
    }

    /**
     * badgeDokumendid belongs to the Ajalugu tab or the Dokumendid tab, whichever one was built.
     */
    public void bindDokumentideArv(int dokumentideArv) {
        if(badgeDokumendid != null) {
            badgeDokumendid.setNumber(dokumentideArv);
            badgeDokumendid.setVisible(dokumentideArv > 0);
        }
    }

    public void koostaTabid(FragmentManager fragmentManager, Lifecycle lifecycle) {
        // The list is rebuilt on every call, while the adapter and mediator below are created only
        // the first time and then reuse this list.
        tabFragmendid.clear();

        if(!Seaded.kasTelema)
            tabFragmendid.add(ToolaudFragment.class);
        // With the flag off and a user who is not autojuht, the tabs are Toolaud,
        // kliendid.KliendidFragment, Kaubad and Ajalugu. With the flag on, they are mmt
        // KliendidFragment, Kaubad, Visiidid and Dokumendid, and an autojuht user loses Kaubad and
        // Ajalugu.
        tabFragmendid.add(Seaded.kasTelema? KliendidFragment.class: kma.tellikma.kliendid.KliendidFragment.class);
        if(!Seaded.kasutaja.autojuht) tabFragmendid.add(KaubadFragment.class);

        if(!Seaded.kasutaja.autojuht && !Seaded.kasTelema)
            tabFragmendid.add(AjaluguFragment.class);

        if(Seaded.kasTelema)
            tabFragmendid.add(VisiididFragment.class);

        if(Seaded.kasTelema)
            tabFragmendid.add(DokumendidFragment.class);

        if(adapter == null) {
            adapter = new FragmentAdapter(fragmentManager, lifecycle);
            viewPager.setAdapter(adapter);

            // attach() calls this callback for each tab it creates, and that is where the badges
            // are obtained; before then both badge fields are null.
            new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
                if(position >= tabFragmendid.size())
                    return;

                if(tabFragmendid.get(position) == ToolaudFragment.class) {
                    tab.setText(R .string.töölaud);
                    tab.setIcon(R.drawable.ic_dashboard);
                }else if(tabFragmendid.get(position) == kma.tellikma.kliendid.KliendidFragment.class || tabFragmendid.get(position) == KliendidFragment.class) {
                    tab.setText(R.string.kliendid);
                    if (!Seaded.kasTelema)
                        tab.setIcon(R.drawable.ic_kliendid);
                } else if(tabFragmendid.get(position) == KaubadFragment.class) {
                    tab.setText(R.string.kaubad);
                    if(!Seaded.kasTelema)
                        tab.setIcon(R.drawable.ic_tab_kaubad);
                } else if(tabFragmendid.get(position) == AjaluguFragment.class) {
                    tab.setText(R.string.ajalugu);
                    tab.setIcon(R.drawable.ic_tab_dokumendid);
                    // Ajalugu and Dokumendid both set badgeDokumendid, but the flag allows only
                    // one of them into the list.
                    badgeDokumendid = tab.getOrCreateBadge();
                } else if(tabFragmendid.get(position) == VisiididFragment.class) {
                    tab.setText(R.string.sündmused);
                    if(!Seaded.kasTelema)
                        tab.setIcon(R.drawable.ic_tab_crm);
                    badgeSündmused = tab.getOrCreateBadge();
                } else if(tabFragmendid.get(position) == DokumendidFragment.class) {
                    tab.setText(R.string.dokumendid);
                    if(!Seaded.kasTelema)
                        tab.setIcon(R.drawable.ic_tab_dokumendid);
                    badgeDokumendid = tab.getOrCreateBadge();
                }
            }).attach();

        }

        // taastatakse viimati valitud tab
        if(Olekud.getAktiivneTab(context) > 0 && tabLayout.getSelectedTabPosition() != Olekud.getAktiivneTab(context)) {
            // A stored index of 0 is not applied here, because the first tab is already selected
            // when the tabs are attached.
            tabLayout.selectTab(tabLayout.getTabAt(Olekud.getAktiivneTab(context)));
        }
    }

    public Class getAktiivneFragment() {
        // Returns null when the selected position lies past the end of the list.
        if(tabFragmendid == null || tabFragmendid.size() <= tabLayout.getSelectedTabPosition())
            return null;
        return tabFragmendid.get(tabLayout.getSelectedTabPosition());
    }

    /**
     * MainFragment implements this interface; it receives the selected tab's fragment class and
     * its position.
     */
    interface MainViewListener {
        void tabVahetus(Class fragmentClass, int position);
    }
}
