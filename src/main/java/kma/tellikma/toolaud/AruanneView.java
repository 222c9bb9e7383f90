/*
 * Fills a report screen with six figures for each of six periods: today, yesterday, this week,
 * last week, this month and last month. The constructor inflates the layout and binds every
 * TextView, and only then may kuvaAruanne be called; it runs one method per period. Each period
 * method works out its own time window from today's midnight (Util.getDateOnlyMillis) and scans
 * both lists separately, so the methods share no state and their order does not matter. From
 * crmList, liik 1 entries give the visit count and duration, and documents under liik 1 or 2
 * entries give tellimusi and summa; sõiduList gives kilometres.
 */
package kma.tellikma.toolaud;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.controls.BaseViewMVC;
import kma.tellikma.data.Crm;
import kma.tellikma.data.Dokument;

public class AruanneView extends BaseViewMVC {
    /**
     * One row of six TextViews per period, all assigned in findViews and written only by the
     * matching kuva method.
     */
    TextView textTänaTellimusi, textTänaSumma, textTänaKeskmine, textTänaVisiite, textTänaKm, textTänaPikkus;
    TextView textEileTellimusi, textEileSumma, textEileKeskmine, textEileVisiite, textEileKm, textEilePikkus;
    TextView textNädalTellimusi, textNädalSumma, textNädalKeskmine, textNädalVisiite, textNädalKm, textNädalPikkus;
    TextView textEelmineNädalTellimusi, textEelmineNädalSumma, textEelmineNädalKeskmine, textEelmineNädalVisiite, textEelmineNädalKm, textEelmineNädalPikkus;
    TextView textKuuTellimusi, textKuuSumma, textKuuKeskmine, textKuuVisiite, textKuuKm, textKuuPikkus;
    TextView textEelmineKuuTellimusi, textEelmineKuuSumma, textEelmineKuuKeskmine, textEelmineKuuVisiite, textEelmineKuuKm, textEelmineKuuPikkus;

    public AruanneView(LayoutInflater inflater, ViewGroup parent) {
        // The layout is inflated with attachToRoot false, so rootView is not yet added to parent
        // and whoever owns this view adds it.
        rootView = inflater.inflate(R.layout.view_aruanne, parent, false);
        findViews(rootView);
    }

    private void findViews(View view) {
        // findViewById returns null for an id missing from view_aruanne, and the later setText on
        // that field would throw a NullPointerException.
        textTänaTellimusi = view.findViewById(R.id.textTänaTellimusi);
        textTänaSumma = view.findViewById(R.id.textTänaSumma);
        textTänaKeskmine = view.findViewById(R.id.textTänaKeskmine);
        textTänaVisiite = view.findViewById(R.id.textTänaVisiite);
        textTänaKm = view.findViewById(R.id.textTänaKm);
        textTänaPikkus = view.findViewById(R.id.textTänaPikkus);
        textEileTellimusi = view.findViewById(R.id.textEileTellimusi);
        textEileSumma = view.findViewById(R.id.textEileSumma);
        textEileKeskmine = view.findViewById(R.id.textEileKeskmine);
        textEileVisiite = view.findViewById(R.id.textEileVisiite);
        textEileKm = view.findViewById(R.id.textEileKm);
        textEilePikkus = view.findViewById(R.id.textEilePikkus);
        textNädalTellimusi = view.findViewById(R.id.textNädalTellimusi);
        textNädalSumma = view.findViewById(R.id.textNädalSumma);
        textNädalKeskmine = view.findViewById(R.id.textNädalKeskmine);
        textNädalVisiite = view.findViewById(R.id.textNädalVisiite);
        textNädalKm = view.findViewById(R.id.textNädalKm);
        textNädalPikkus = view.findViewById(R.id.textNädalPikkus);
        textEelmineNädalTellimusi = view.findViewById(R.id.textEelmineNädalTellimusi);
        textEelmineNädalSumma = view.findViewById(R.id.textEelmineNädalSumma);
        textEelmineNädalKeskmine = view.findViewById(R.id.textEelmineNädalKeskmine);
        textEelmineNädalVisiite = view.findViewById(R.id.textEelmineNädalVisiite);
        textEelmineNädalKm = view.findViewById(R.id.textEelmineNädalKm);
        textEelmineNädalPikkus = view.findViewById(R.id.textEelmineNädalPikkus);
        textKuuTellimusi = view.findViewById(R.id.textKuuTellimusi);
        textKuuSumma = view.findViewById(R.id.textKuuSumma);
        textKuuKeskmine = view.findViewById(R.id.textKuuKeskmine);
        textKuuVisiite = view.findViewById(R.id.textKuuVisiite);
        textKuuKm = view.findViewById(R.id.textKuuKm);
        textKuuPikkus = view.findViewById(R.id.textKuuPikkus);
        textEelmineKuuTellimusi = view.findViewById(R.id.textEelmineKuuTellimusi);
        textEelmineKuuSumma = view.findViewById(R.id.textEelmineKuuSumma);
        textEelmineKuuKeskmine = view.findViewById(R.id.textEelmineKuuKeskmine);
        textEelmineKuuVisiite = view.findViewById(R.id.textEelmineKuuVisiite);
        textEelmineKuuKm = view.findViewById(R.id.textEelmineKuuKm);
        textEelmineKuuPikkus = view.findViewById(R.id.textEelmineKuuPikkus);
    }

    public void kuvaAruanne(ArrayList<Crm> crmList, ArrayList<Crm> sõiduList) {
        // Each call reads the clock on its own and fully overwrites its row, so calling
        // kuvaAruanne again simply refreshes every figure.
        kuvaTäna(crmList, sõiduList);
        kuvaEile(crmList, sõiduList);
        kuvaNädal(crmList, sõiduList);
        kuvaEelmineNädal(crmList, sõiduList);
        kuvaKuu(crmList, sõiduList);
        kuvaEelmineKuu(crmList, sõiduList);
    }

    private void kuvaTäna(ArrayList<Crm> crmList, ArrayList<Crm> sõiduList) {
        // The window starts at today's midnight and has no upper bound, so every entry later than
        // midnight counts, whatever its time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Util.getDateOnlyMillis(System.currentTimeMillis()));

        long pikkus = 0;
        int tellimusi = 0;
        double summa = 0;
        int visiite = 0;
        int km = 0;

        for (Crm crm: crmList) {
            if (crm.liik == 1 || crm.liik == 2) {
                // A visit counts only once it has ended (lõpp > 0), and the start must be strictly
                // after midnight; for example, 09:00 to 09:45 adds 2 700 000 ms to pikkus.
                if (crm.liik == 1 && crm.algus > calendar.getTimeInMillis() && crm.lõpp > 0) {
                    visiite++;
                    pikkus += crm.lõpp - crm.algus;
                }
                // Documents are taken from both liik 1 and liik 2 entries and judged by their own
                // aeg, not the entry's start; documents with olek 1 are left out of both the count
                // and the sum.
                for (Dokument dokument : crm.dokumendid) {
                    if (dokument.aeg > calendar.getTimeInMillis() && dokument.olek != 1) {
                        tellimusi++;
                        summa += dokument.summa;
                    }
                }
            }
        }

        // keskmine stays 0 when nothing matched, so the view shows a zero average instead of the
        // NaN that 0.0 / 0 would give; for example, summa 150 over 3 documents gives 50.
        double keskmine = 0;
        if (tellimusi > 0) {
            keskmine = summa / tellimusi;
        }

        // sõit holds the odometer reading of a pending liik 4 entry, and 0 means none is pending.
        int sõit = 0;

        // km is the difference between the odometer readings of a liik 4 entry and the following liik 3 entry
        for (Crm crm: sõiduList) {
            // Entries whose getLäbisõit is 0 or less are skipped entirely, so they neither open
            // nor close a pair.
            if (crm.algus > calendar.getTimeInMillis() && crm.getLäbisõit() > 0) {
                // While a liik 4 reading is pending, further liik 4 entries are ignored until a
                // liik 3 entry closes the pair.
                if (crm.liik == 4 && sõit == 0)  {
                    sõit = crm.getLäbisõit();
                }
                if (crm.liik == 3 && sõit > 0) {
                    // For example, a liik 4 reading of 12500 followed by a liik 3 reading of 12380
                    // adds 120 km; resetting sõit lets the next liik 4 start a new pair.
                    km = km + (sõit - crm.getLäbisõit());
                    sõit = 0;
                }
            }
        }

        textTänaTellimusi.setText(tellimusi + "");
        textTänaSumma.setText(summaFormaat(summa));
        textTänaKeskmine.setText(summaFormaat(keskmine));
        textTänaVisiite.setText(visiite + "");
        textTänaKm.setText(km + " km");
        // pikkus is the sum of visit durations in milliseconds.
        textTänaPikkus.setText(Util.perioodiFormaat(pikkus));
    }

    private void kuvaEile(ArrayList<Crm> crmList, ArrayList<Crm> sõiduList) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Util.getDateOnlyMillis(System.currentTimeMillis()));
        // The clone keeps calendar at today's midnight as the upper bound, while eile moves back
        // one day to give the lower bound.
        Calendar eile = (Calendar) calendar.clone();
        eile.add(Calendar.DATE, -1);

        long pikkus = 0;
        int tellimusi = 0;
        double summa = 0;
        int visiite = 0;
        int km = 0;

        for (Crm crm: crmList) {
            if (crm.liik == 1 || crm.liik == 2) {
                // A visit must start after yesterday's midnight and also end before today's; one
                // that runs from 23:30 to 00:15 fails this check, and it also fails the start
                // check in kuvaTäna.
                if (crm.liik == 1 && crm.algus > eile.getTimeInMillis() && crm.lõpp < calendar.getTimeInMillis() && crm.lõpp > 0) {
                    visiite++;
                    pikkus += crm.lõpp - crm.algus;
                }
                for (Dokument dokument: crm.dokumendid) {
                    // Each document is filtered by its own time for both bounds.
                    if (dokument.aeg > eile.getTimeInMillis() && dokument.aeg < calendar.getTimeInMillis() && dokument.olek != 1) {
                        tellimusi++;
                        summa += dokument.summa;
                    }
                }
            }
        }

        double keskmine = 0;
        if (tellimusi > 0) {
            keskmine = summa / tellimusi;
        }

        int sõit = 0;

        for (Crm crm: sõiduList) {
            // Unlike kuvaTäna, sõiduList entries here also need lõpp before today's midnight.
            if (crm.algus > eile.getTimeInMillis() && crm.lõpp < calendar.getTimeInMillis() && crm.getLäbisõit() > 0) {
                if (crm.liik == 4 && sõit == 0)  {
                    sõit = crm.getLäbisõit();
                }
                if (crm.liik == 3 && sõit > 0) {
                    km = km + (sõit - crm.getLäbisõit());
                    sõit = 0;
                }
            }
        }

        textEileTellimusi.setText(tellimusi + "");
        textEileSumma.setText(summaFormaat(summa));
        textEileKeskmine.setText(summaFormaat(keskmine));
        textEileVisiite.setText(visiite + "");
        textEileKm.setText(km + " km");
        textEilePikkus.setText(Util.perioodiFormaat(pikkus));
    }

    private void kuvaNädal(ArrayList<Crm> crmList, ArrayList<Crm> sõiduList) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Util.getDateOnlyMillis(System.currentTimeMillis()));
        // Calendar numbers days Sunday = 1 to Saturday = 7; this maps them to Monday = 1 to Sunday
        // = 7. For example, Wednesday (4) gives 3 and Sunday (1) gives 7.
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK) != 1 ? calendar.get(Calendar.DAY_OF_WEEK) - 1 : 7;
        Calendar startWeek = (Calendar) calendar.clone();
        // Going back weekDay - 1 days always lands on this week's Monday: Wednesday goes back 2
        // days and Sunday goes back 6.
        startWeek.add(Calendar.DAY_OF_MONTH, 1 - weekDay);

        long pikkus = 0;
        int tellimusi = 0;
        double summa = 0;
        int visiite = 0;
        int km = 0;

        for (Crm crm: crmList) {
            if (crm.liik == 1 || crm.liik == 2) {
                // As with today, this week has no upper bound, so only the start of the entry and
                // lõpp > 0 are checked.
                if (crm.liik == 1 && crm.algus > startWeek.getTimeInMillis() && crm.lõpp > 0) {
                    visiite++;
                    pikkus += crm.lõpp - crm.algus;
                }
                for (Dokument dokument: crm.dokumendid) {
                    if (dokument.aeg > startWeek.getTimeInMillis() && dokument.olek != 1) {
                        tellimusi++;
                        summa += dokument.summa;
                    }
                }
            }
        }

        double keskmine = 0;
        if (tellimusi > 0) {
            keskmine = summa / tellimusi;
        }

        int sõit = 0;

        for (Crm crm: sõiduList) {
            if (crm.algus > startWeek.getTimeInMillis() && crm.getLäbisõit() > 0) {
                if (crm.liik == 4 && sõit == 0)  {
                    sõit = crm.getLäbisõit();
                }
                if (crm.liik == 3 && sõit > 0) {
                    km = km + (sõit - crm.getLäbisõit());
                    sõit = 0;
                }
            }
        }

        textNädalTellimusi.setText(tellimusi + "");
        textNädalSumma.setText(summaFormaat(summa));
        textNädalKeskmine.setText(summaFormaat(keskmine));
        textNädalVisiite.setText(visiite + "");
        textNädalKm.setText(km + " km");
        textNädalPikkus.setText(Util.perioodiFormaat(pikkus));
    }

    private void kuvaEelmineNädal(ArrayList<Crm> crmList, ArrayList<Crm> sõiduList) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Util.getDateOnlyMillis(System.currentTimeMillis()));
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK) != 1 ? calendar.get(Calendar.DAY_OF_WEEK) - 1 : 7;
        // Here calendar itself is moved to this week's Monday, and that becomes the exclusive
        // upper bound of last week.
        calendar.add(Calendar.DAY_OF_MONTH, 1 - weekDay);
        Calendar startWeek = (Calendar) calendar.clone();
        // startWeek is the Monday before; for example, on a Wednesday the window runs from last
        // week's Monday up to this Monday.
        startWeek.add(Calendar.DAY_OF_MONTH, -7);

        long pikkus = 0;
        int tellimusi = 0;
        double summa = 0;
        int visiite = 0;
        int km = 0;

        for (Crm crm: crmList) {
            if (crm.liik == 1 || crm.liik == 2) {
                // A visit must end before this Monday's midnight, so one that crosses into this
                // week is not counted here.
                if (crm.liik == 1 && crm.algus > startWeek.getTimeInMillis() && crm.lõpp < calendar.getTimeInMillis() && crm.lõpp > 0) {
                    visiite++;
                    pikkus += crm.lõpp - crm.algus;
                }
                for (Dokument dokument : crm.dokumendid) {
                    if (dokument.aeg > startWeek.getTimeInMillis() && dokument.aeg < calendar.getTimeInMillis() && dokument.olek != 1) {
                        tellimusi++;
                        summa += dokument.summa;
                    }
                }
            }
        }

        double keskmine = 0;
        if (tellimusi > 0) {
            keskmine = summa / tellimusi;
        }

        int sõit = 0;

        for (Crm crm: sõiduList) {
            // As with yesterday, kilometres are limited by both start and end, so a liik 3 entry
            // that ends after this Monday cannot close a pair in this window.
            if (crm.algus > startWeek.getTimeInMillis() && crm.lõpp < calendar.getTimeInMillis() && crm.getLäbisõit() > 0) {
                if (crm.liik == 4 && sõit == 0)  {
                    sõit = crm.getLäbisõit();
                }
                if (crm.liik == 3 && sõit > 0) {
                    km = km + (sõit - crm.getLäbisõit());
                    sõit = 0;
                }
            }
        }

        textEelmineNädalTellimusi.setText(tellimusi + "");
        textEelmineNädalSumma.setText(summaFormaat(summa));
        textEelmineNädalKeskmine.setText(summaFormaat(keskmine));
        textEelmineNädalVisiite.setText(visiite + "");
        textEelmineNädalKm.setText(km + " km");
        textEelmineNädalPikkus.setText(Util.perioodiFormaat(pikkus));
    }

    private void kuvaKuu(ArrayList<Crm> crmList, ArrayList<Crm> sõiduList) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Util.getDateOnlyMillis(System.currentTimeMillis()));
        Calendar startMonth = (Calendar) calendar.clone();
        // Going back DAY_OF_MONTH - 1 days reaches the 1st; for example, on the 17th the shift is
        // -16.
        startMonth.add(Calendar.DAY_OF_MONTH, 1 - calendar.get(Calendar.DAY_OF_MONTH));

        long pikkus = 0;
        int tellimusi = 0;
        double summa = 0;
        int visiite = 0;
        int km = 0;

        for (Crm crm: crmList) {
            if (crm.liik == 1 || crm.liik == 2) {
                // This month is open-ended, like today and this week.
                if (crm.liik == 1 && crm.algus > startMonth.getTimeInMillis() && crm.lõpp > 0) {
                    visiite++;
                    pikkus += crm.lõpp - crm.algus;
                }
                for (Dokument dokument: crm.dokumendid) {
                    if (dokument.aeg > startMonth.getTimeInMillis() && dokument.olek != 1) {
                        tellimusi++;
                        summa += dokument.summa;
                    }
                }
            }
        }

        double keskmine = 0;
        if (tellimusi > 0) {
            keskmine = summa / tellimusi;
        }

        int sõit = 0;

        for (Crm crm: sõiduList) {
            if (crm.algus > startMonth.getTimeInMillis() && crm.getLäbisõit() > 0) {
                if (crm.liik == 4 && sõit == 0)  {
                    sõit = crm.getLäbisõit();
                }
                if (crm.liik == 3 && sõit > 0) {
                    km = km + (sõit - crm.getLäbisõit());
                    sõit = 0;
                }
            }
        }

        textKuuTellimusi.setText(tellimusi + "");
        textKuuSumma.setText(summaFormaat(summa));
        textKuuKeskmine.setText(summaFormaat(keskmine));
        textKuuVisiite.setText(visiite + "");
        textKuuKm.setText(km + " km");
        textKuuPikkus.setText(Util.perioodiFormaat(pikkus));
    }

    private void kuvaEelmineKuu(ArrayList<Crm> crmList, ArrayList<Crm> sõiduList) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Util.getDateOnlyMillis(System.currentTimeMillis()));
        Calendar startMonth = (Calendar) calendar.clone();
        // startMonth is the 1st of the current month at midnight and serves as the exclusive upper
        // bound.
        startMonth.add(Calendar.DAY_OF_MONTH, 1 - calendar.get(Calendar.DAY_OF_MONTH));
        Calendar lastMonth = (Calendar) startMonth.clone();
        // Calendar.add with MONTH -1 moves to the 1st of the previous month and rolls the year
        // back when the current month is January.
        lastMonth.add(Calendar.MONTH, -1);

        long pikkus = 0;
        int tellimusi = 0;
        double summa = 0;
        int visiite = 0;
        int km = 0;

        for (Crm crm: crmList) {
            if (crm.liik == 1 || crm.liik == 2) {
                // Both bounds are strict, so an entry starting exactly at midnight on the 1st of
                // last month is not counted.
                if (crm.liik == 1 && crm.algus > lastMonth.getTimeInMillis() && crm.lõpp < startMonth.getTimeInMillis() && crm.lõpp > 0) {
                    visiite++;
                    pikkus += crm.lõpp - crm.algus;
                }
                for (Dokument dokument: crm.dokumendid) {
                    if (dokument.aeg > lastMonth.getTimeInMillis() && dokument.aeg < startMonth.getTimeInMillis() && dokument.olek != 1) {
                        tellimusi++;
                        summa += dokument.summa;
                    }
                }
            }
        }

        double keskmine = 0;
        if (tellimusi > 0) {
            keskmine = summa / tellimusi;
        }

        int sõit = 0;

        for (Crm crm: sõiduList) {
            if (crm.algus > lastMonth.getTimeInMillis() && crm.lõpp < startMonth.getTimeInMillis() && crm.getLäbisõit() > 0) {
                if (crm.liik == 4 && sõit == 0)  {
                    sõit = crm.getLäbisõit();
                }
                if (crm.liik == 3 && sõit > 0) {
                    km = km + (sõit - crm.getLäbisõit());
                    sõit = 0;
                }
            }
        }

        textEelmineKuuTellimusi.setText(tellimusi + "");
        textEelmineKuuSumma.setText(summaFormaat(summa));
        textEelmineKuuKeskmine.setText(summaFormaat(keskmine));
        textEelmineKuuVisiite.setText(visiite + "");
        textEelmineKuuKm.setText(km + " km");
        textEelmineKuuPikkus.setText(Util.perioodiFormaat(pikkus));
    }

    private String summaFormaat(double summa) {
        // All amounts on this screen share the number format in Seaded.numberViewFormat and get a
        // trailing euro sign.
        return Seaded.numberViewFormat.format(summa) + " €";
    }
}
