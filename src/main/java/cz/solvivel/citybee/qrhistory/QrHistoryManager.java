/*
 * Holds one process-wide manager for the scan history, backed by a database access object. Most
 * methods call dbDaoCheck first, which recreates or reopens that object when it is null or closed.
 * Reads reload the full list from the database into the history field, while writes go straight to
 * the database. A background thread fills in missing names for type-1 entries from their fetched
 * details. Three pruning methods delete everything, all but the list's final ten, or everything
 * outside the current calendar month.
 */
package cz.solvivel.citybee.qrhistory;

import android.content.Context;
import android.util.Log;

import cz.solvivel.citybee.dao.QrHistoryDbDao;
import cz.solvivel.citybee.detail.DetailDataManager;
import cz.solvivel.citybee.server.CitybeeItemDetail;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class QrHistoryManager {
    private QrHistoryDbDao dbDao;
    private List<QrHistoryItem> history;
    private Context context;
    private boolean initialized = false;

    /**
     * Built once from the first caller's context; later contexts passed to getInstance are
     * ignored.
     */
    private static QrHistoryManager instance = null;

    private QrHistoryManager(Context ctx) {
        dbDao = new QrHistoryDbDao(ctx);
        context = ctx;
        loadHistory();
    }

    /**
     * Synchronized, so concurrent first calls cannot build two managers. If recreating the DAO
     * throws, the failure is only logged and the instance is returned with a null dbDao.
     */
    public static synchronized QrHistoryManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new QrHistoryManager(ctx);
        }
        if (instance.dbDao == null) {
            try {
                instance.dbDao = new QrHistoryDbDao(instance.context);
                if (!instance.dbDao.isOpen()) {
                    instance.dbDao.open();
                }
            } catch (Exception e) {
                Log.d("Citybee - QrHistoryManager", "Cannot create QrHistoryDbDao - context is null.");
            }
        } else {
            if (!instance.dbDao.isOpen()) {
                instance.dbDao.open();
            }
        }
        return instance;
    }

    /**
     * On any exception, including a failed open, the cache becomes an empty list instead of the
     * error propagating.
     */
    public void loadHistory() {
        try {
            dbDaoCheck();
            history = dbDao.getAllQrHistoryItems();
        } catch (Exception e) {
            history = new ArrayList<QrHistoryItem>();
        }
    }

    /**
     * Uses the singleton's stored context, not a caller's, to rebuild the DAO.
     */
    private void dbDaoCheck() {
        if (dbDao == null) {
            dbDao = new QrHistoryDbDao(instance.context);
        }
        if (!dbDao.isOpen()) {
            dbDao.open();
        }
    }

    /**
     * Saves through the current dbDao as is, without the null/open check or exception catch that
     * addQrItemToHistory applies.
     */
    public void addQrHistoryItem(QrHistoryItem item) {
        dbDao.saveQrItem(item);
    }

    /**
     * Save failures are printed and swallowed, so the caller cannot tell whether the entry was
     * stored.
     */
    public void addQrItemToHistory(QrHistoryItem item) {
        dbDaoCheck();
        try {
            dbDao.saveQrItem(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every call reloads from the database, so the list reflects the database at call time rather
     * than an older cache.
     */
    public List<QrHistoryItem> getHistory() {
        dbDaoCheck();
        loadHistory();
        return history;
    }

    /**
     * Only closes; the next dbDaoCheck or getInstance reopens it.
     */
    public void closeDb() {
        if (dbDao != null) {
            dbDao.close();
        }
    }

    /**
     * Looks the entry up by type and item id and copies only the name; it returns false when no
     * stored entry matches.
     */
    public boolean updateQrHistoryItem(CitybeeItemDetail item) {
        dbDaoCheck();
        boolean result = false;
        QrHistoryItem qrItem = dbDao.getQrHistoryItem(item.getType(), item.getItemId());
        if (qrItem != null) {
            qrItem.setName(item.getName());
            dbDao.updateItem(qrItem);
            result = true;
        }
        return result;
    }

    public void startUpdating(Context ctxt) {
        dbDaoCheck();
        // Each call builds a new thread, whose state is NEW, so start always runs; repeated calls
        // can run several updaters at once.
        QrHistoryUpdater updater = new QrHistoryUpdater(dbDao, ctxt);
        if (updater.getState() != Thread.State.RUNNABLE) {
            updater.start();
        }
    }

    public class QrHistoryUpdater extends Thread {

        QrHistoryDbDao dbDao;
        Context ctxt;

        public QrHistoryUpdater(QrHistoryDbDao dbDao, Context ctxt) {
            this.dbDao = dbDao;
            this.ctxt = ctxt;
        }

        @Override
        public void run() {
            // A null detail leaves the entry unnamed, so a later run tries it again.
            List<QrHistoryItem> qrItems = dbDao.getAllQrHistoryItems();
            for (QrHistoryItem item : qrItems) {
                if (item.getType() == 1) {
                    if (item.getName() == null || "".equals(item.getName())) {
                        CitybeeItemDetail detail = DetailDataManager.getInstance(ctxt).getDetailBg(item.getItemId(), item.getCategory());
                        if (detail != null) {
                            item.setName(detail.getName());
                            dbDao.updateItem(item);
                        }
                    }
                }
            }
        }
    }

    public void clearHistory() {
        List<QrHistoryItem> history = getHistory();
        for (QrHistoryItem item : history) {
            dbDao.deleteItem(item);
        }
    }

    public void leaveLast10() {
        List<QrHistoryItem> history = getHistory();
        // With 13 entries, size() - 10 is 3, so indices 0–2 are deleted; with 10 or fewer the
        // bound is at most 0 and nothing is deleted. Which ten remain depends on the DAO's
        // ordering.
        for (int i = 0; i < history.size() - 10; i++) {
            dbDao.deleteItem(history.get(i));

        }
    }

    public void leaveLastMonth() {
        List<QrHistoryItem> history = getHistory();
        for (QrHistoryItem item : history) {
            Calendar scanCal = Calendar.getInstance();
            scanCal.setTime(item.getScanDate());

            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            // Compares calendar month and year, not a 30-day window: an entry scanned on the
            // previous day is deleted if that day fell in the prior month.
            if (cal.get(Calendar.MONTH) != scanCal.get(Calendar.MONTH) || cal.get(Calendar.YEAR) != scanCal.get(Calendar.YEAR)) {
                dbDao.deleteItem(item);
            }
        }
    }
}
