/*
 * Fetches item details, keyed by type and item id, from the local database and falls back to the
 * server, whose JSON result is parsed into a CitybeeItemDetail with the address taken from its
 * vCard contact field. Details newly fetched from the server are pushed onto a shared stack. One
 * background loader thread pops them, downloads each image into a cache directory, points the
 * image URL at the local copy and saves the detail. A cleaner thread removes actions and offers
 * whose end date has passed, together with their cached images. One instance is shared through
 * getInstance, which also reopens the database handle whenever it is found closed.
 */
package cz.solvivel.citybee.detail;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import cz.solvivel.citybee.CityBeeActivity;
import cz.solvivel.citybee.R;
import cz.solvivel.citybee.dao.DetailDbDao;
import cz.solvivel.citybee.server.CitybeeItemDetail;
import cz.solvivel.citybee.server.Message;
import cz.solvivel.citybee.server.Server;
import cz.solvivel.citybee.server.utils.Utils;
import cz.solvivel.citybee.vCard.PropertyNode;
import cz.solvivel.citybee.vCard.VCardException;
import cz.solvivel.citybee.vCard.VCardParser;
import cz.solvivel.citybee.vCard.VDataBuilder;
import cz.solvivel.citybee.vCard.VNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailDataManager {
    private static final String TAG = "cz.solvivel.citybee.detail.DetailDataManager";

    /**
     * Reopened on every getInstance call. After closeDb, callers must go through getInstance again
     * to get an open handle.
     */
    DetailDbDao dbDao;

    /**
     * Set once in the constructor: "CityBee_cache/detail" on external storage when it is mounted,
     * otherwise "detail" under the app's files directory. deleteDetail rebuilds these same two
     * paths on its own.
     */
    private File cacheDir;
    /**
     * Set by the constructor so code without an instance can reach the current cache directory.
     */
    public static File staticCacheDir;

    /**
     * Created lazily by the first getInstance call. The context passed to that first call is kept
     * for the life of the instance.
     */
    private static DetailDataManager instance;
    Context context;

    /**
     * Last in, first out, so the most recently queued detail is processed first. All pushes and
     * pops synchronize on the stack itself, which is also the monitor the loader waits on.
     */
    private Stack<DetailToLoad> detailsToLoad = new Stack<DetailToLoad>();

    /**
     * A Thread can be started only once, so queueDetail starts this single loader only while it is
     * still in the NEW state.
     */
    DetailLoader detailLoaderThread = new DetailLoader();

    private DetailDataManager(Context ctxt) {
        dbDao = new DetailDbDao(ctxt);

        context = ctxt;

        if (Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            cacheDir = new File(
                    android.os.Environment.getExternalStorageDirectory(),
                    "CityBee_cache/detail");
        } else {
            cacheDir = new File(ctxt.getFilesDir().getAbsolutePath()
                    + "/detail");
        }
        // mkdirs creates missing parent folders too, so a fresh storage gets the whole path.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        staticCacheDir = cacheDir;
    }

    /**
     * Synchronized so two concurrent first calls cannot build two instances; any later ctxt
     * argument is ignored. If dbDao is null, it is rebuilt from the stored context. A failure
     * there is only logged, so the returned instance can still have a null dbDao.
     */
    public static synchronized DetailDataManager getInstance(Context ctxt) {
        if (instance == null) {
            instance = new DetailDataManager(ctxt);
        }
        if (instance.dbDao != null) {
            if (!instance.dbDao.isOpen()) {
                instance.dbDao.open();
            }
        } else {
            try {
                instance.dbDao = new DetailDbDao(instance.context);
                if (!instance.dbDao.isOpen()) {
                    instance.dbDao.open();
                }
            } catch (Exception e) {
                Log.d("Citybee - DetailDataManager", "Cannot create DetailDbDao - context is null.");
            }
        }
        return instance;
    }

    public File getDetailCacheDir() {
        return cacheDir;
    }

    public DetailDbDao getDbDao() {
        return dbDao;
    }

    /*
     * Downloads the image into the cache directory and returns the local file name, or null on failure.
     */
    private static String getDownloadedImageUrl(File cacheDir, String url) {
        // creating name of file for downloaded image
        String fName = null;
        String[] extFName = null;
        // The file name is the last path segment with the URL's hash placed before the extension,
        // so equal file names from different URLs do not overwrite each other. For
        // ".../img/photo.v2.jpg" the parts are "photo", "v2" and "jpg", which gives
        // "photov2_<hash>.jpg" (inner dots are dropped). A segment with no dot, such as "logo",
        // gives "_<hash>.".
        String[] splitStr = url.split("/");
        if (splitStr.length > 0) {
            fName = splitStr[splitStr.length - 1];
            extFName = fName.split("\\.");
            StringBuilder fNamePrefx = new StringBuilder();
            StringBuilder fNameSufx = new StringBuilder();
            if(extFName.length > 1) {
                for (int i = 0; i < extFName.length - 1; i++) {
                    fNamePrefx.append(extFName[i]);
                }
                fNameSufx.append(extFName[extFName.length - 1]);
            }
            fName = fNamePrefx.toString() + "_" + Math.abs(url.hashCode()) + "." + fNameSufx.toString();
        } else {
            // This branch is reached only when split yields no parts, for example a URL made only
            // of slashes.
            fName = String.valueOf(Math.abs(url.hashCode()));
        }

        // download
        File f = new File(cacheDir.getAbsolutePath(), fName);
        // both streams are closed on leaving the try, also when copying fails
        try (InputStream is = new URL(url).openStream();
             OutputStream os = new FileOutputStream(f)) {
            Utils.CopyStream(is, os);

            // Only the bare file name is returned; DetailLoader adds the local content URI prefix
            // to it.
            return f.getName();
        } catch (Exception ex) {
            // Any failure (bad URL, network or file error) gives null, and the caller then keeps
            // the remote image URL.
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the database first. If the item is cached and the device is online, the server copy is
     * fetched to sync the favorite flag, and it replaces the cached copy only when its modified
     * date is newer. For example, cached 10:00 and server 11:00 means it is replaced and saved;
     * server 09:00 means the cached copy is kept with the server's favorite flag.
     */
    public CitybeeItemDetail getDetail(Activity activity, String itemId, String type, boolean isConnected) {
        CitybeeItemDetail detail = null;
        detail = dbDao.getDetailItem(type, itemId);

        if (detail == null) {
            detail = loadItemDetailFromServer(activity, itemId, type);
            // The detail is only queued here and saved later by the loader thread, so a second
            // call made right away can miss the database and ask the server again.
            queueDetail(dbDao, detail);
        } else if(isConnected) {    // server request on data update only if we are online
            CitybeeItemDetail tmpDetail = loadItemDetailFromServer(activity, itemId, type);
            if(tmpDetail != null) {
                // update of favorite state
                setDetailFavoriteState(tmpDetail.getItemId(), tmpDetail.getType(), tmpDetail.isFavorite());
                detail.setFavorite(tmpDetail.isFavorite());

                // A server copy with no modified date never replaces the cached one; a cached copy
                // with no date is always replaced by a dated one.
                if (tmpDetail.getModified() != null) {
                    if (detail.getModified() == null) {
                        detail = tmpDetail;
                        dbDao.updateDetail(detail);
                    } else if (detail.getModified().before(tmpDetail.getModified())) {
                        detail = tmpDetail;
                        dbDao.updateDetail(detail);
                    }
                }
            } else {
                // When online but the server returns nothing, the result is null even though a
                // cached copy existed.
                detail = null;
            }
        }

        return detail;
    }

    /**
     * Only a message state of 0 is parsed. The expected body is {"success":true,"result":{...}}.
     * The plain getString fields are required: a missing key throws JSONException and ends in the
     * catch below. Optional fields fall back to defaults in their own try blocks.
     */
    public CitybeeItemDetail loadItemDetailFromServer(Activity activity, String actionId, String category) {
        // getting detail information from web service
        Message resMsg = Server.getInstance().getDetail(category, actionId);

        try {
            if (resMsg.getState() == 0) {
                JSONObject jObj = new JSONObject(resMsg.getText());
                if (jObj.getBoolean("success")) {
                    JSONObject resObj = jObj.getJSONObject("result");
                    CitybeeItemDetail detail = new CitybeeItemDetail();

                    // In org.json a missing key makes getString throw rather than return null, so
                    // a missing id or type ends in the catch block below.
                    if (resObj.getString("itemid") != null && resObj.getString("type") != null) {
                        detail.setItemId(resObj.getString("itemid"));
                        detail.setType(resObj.getString("type"));

                        detail.setName(resObj.getString("name"));
                        detail.setContact(resObj.getString("contact"));
                        // A missing or non-numeric price becomes 0.
                        try {
                            detail.setPrice(resObj.getInt("price"));
                        } catch (JSONException e) {
                            detail.setPrice(0);
                        }
                        detail.setStatus(resObj.getString("status"));
                        detail.setPerex(resObj.getString("perex"));
                        detail.setDetail(resObj.getString("detail"));
                        detail.setTickets(resObj.getString("tickets"));
                        detail.setWww(resObj.getString("www"));
                        try {
                            // A date Server.m_ISO8601Local cannot parse is simply left unset, but
                            // a missing date key still throws JSONException.
                            detail.setStartDate(Server.m_ISO8601Local.parse(resObj.getString("startdate")));
                        } catch (ParseException e) {
                        }
                        try {
                            detail.setEndDate(Server.m_ISO8601Local.parse(resObj.getString("enddate")));
                        } catch (ParseException e) {
                        }
                        try {
                            detail.setModified(Server.m_ISO8601Local.parse(resObj.getString("modified")));
                        } catch (ParseException e) {
                        }
                        detail.setGpsLat(resObj.getString("gpslat"));
                        detail.setGpsLong(resObj.getString("gpslong"));
                        detail.setEmail(resObj.getString("email"));
                        detail.setPhone(resObj.getString("phone"));
                        detail.setImageUrl(resObj.getString("image"));

                        // The address is derived from the contact field treated as a vCard, not
                        // read from a JSON key.
                        detail.setAddress(addressExtractor(detail.getContact()));

                        try {
                            detail.setLocation(resObj.getInt("location"));
                        } catch (JSONException e) {
                        }

                        // company id
                        if ("company".equals(category)) {
                            detail.setCompanyId(detail.getItemId());
                        } else {
                            try {
                                detail.setCompanyId(resObj
                                        .getString("company"));
                            } catch (JSONException e) {
                                detail.setCompanyId(null);
                            }
                        }

                        // favorite
                        try {
                            detail.setFavorite(resObj
                                    .getBoolean("favourite"));
                        } catch (JSONException e) {
                            detail.setFavorite(false);
                        }

                        // distance
                        try {
                            detail.setDistance(resObj.getInt("distance"));
                        } catch (JSONException e) {
                            detail.setDistance(0);
                        }

                        try {
                            // optString does not throw on a missing key and returns the "" default
                            // instead.
                            detail.setCompanyName(resObj.optString("companyName", ""));
                        } catch(Exception e) {
                            detail.setCompanyName("");
                        }

                        // category
                        if (resObj.has("category")) {
                            detail.setCategory(resObj.getString("category"));
                        }

                        return detail;
                    } else {
                        return null;
                    }
                } else {
                    // The message is read and discarded. If the key is absent, getString throws
                    // and the catch block below closes the activity.
                    jObj.getString("message");

                    return null;
                }
            } else {
                return null;
            }
        } catch (JSONException jsonEx) {
            // On any JSON error the user sees a toast, the calling activity is finished and null
            // is returned.
            Toast errTst = Toast.makeText(activity.getBaseContext(),
                    R.string.server_response_error, 1000);
            errTst.show();
            activity.finish();
            Log.d(TAG, jsonEx.getMessage());
            return null;
        }
    }

    /**
     * Background variant: a cached detail is returned with no server refresh, and a null server
     * result is never queued.
     */
    public CitybeeItemDetail getDetailBg(String itemId, String type) {
        CitybeeItemDetail detail = null;

        detail = dbDao.getDetailItem(type, itemId);
        if (detail == null) {
            detail = loadItemDetailFromServerBg(itemId, type);
            if(detail != null) {
                queueDetail(dbDao, detail);
            }
        }
        return detail;
    }

    /**
     * Parses the same response as loadItemDetailFromServer, with no UI. JSON errors are only
     * logged. The company id always comes from "company", even for companies, and companyName is
     * set only when the key exists.
     */
    public CitybeeItemDetail loadItemDetailFromServerBg(String actionId, String category) {
        // getting detail information from web service
        Message resMsg = Server.getInstance().getDetail(category, actionId);

        try {
            if (resMsg.getState() == 0) {
                JSONObject jObj = new JSONObject(resMsg.getText());
                if (jObj.getBoolean("success")) {
                    JSONObject resObj = jObj.getJSONObject("result");
                    CitybeeItemDetail detail = new CitybeeItemDetail();

                    if (resObj.getString("itemid") != null && resObj.getString("type") != null) {
                        detail.setItemId(resObj.getString("itemid"));
                        detail.setType(resObj.getString("type"));

                        detail.setName(resObj.getString("name"));
                        detail.setContact(resObj.getString("contact"));
                        try {
                            detail.setPrice(resObj.getInt("price"));
                        } catch (JSONException e) {
                            detail.setPrice(0);
                        }
                        detail.setStatus(resObj.getString("status"));
                        detail.setPerex(resObj.getString("perex"));
                        detail.setDetail(resObj.getString("detail"));
                        detail.setTickets(resObj.getString("tickets"));
                        detail.setWww(resObj.getString("www"));
                        try {
                            detail.setStartDate(Server.m_ISO8601Local.parse(resObj.getString("startdate")));
                        } catch (ParseException e) {
                        }
                        try {
                            detail.setEndDate(Server.m_ISO8601Local.parse(resObj.getString("enddate")));
                        } catch (ParseException e) {
                        }
                        try {
                            detail.setModified(Server.m_ISO8601Local.parse(resObj.getString("modified")));
                        } catch (ParseException e) {
                        }
                        detail.setGpsLat(resObj.getString("gpslat"));
                        detail.setGpsLong(resObj.getString("gpslong"));
                        detail.setEmail(resObj.getString("email"));
                        detail.setPhone(resObj.getString("phone"));
                        detail.setImageUrl(resObj.getString("image"));

                        detail.setAddress(addressExtractor(detail.getContact()));

                        try {
                            detail.setLocation(resObj.getInt("location"));
                        } catch (JSONException e) {
                        }

                        // company id
                        try {
                            detail.setCompanyId(resObj
                                    .getString("company"));
                        } catch (JSONException e) {
                            detail.setCompanyId(null);
                        }

                        // favorite
                        try {
                            detail.setFavorite(resObj
                                    .getBoolean("favourite"));
                        } catch (JSONException e) {
                            detail.setFavorite(false);
                        }

                        // distance
                        try {
                            detail.setDistance(resObj.getInt("distance"));
                        } catch (JSONException e) {
                            detail.setDistance(0);
                        }

                        // category
                        if (resObj.has("category")) {
                            detail.setCategory(resObj.getString("category"));
                        }

                        // company name
                        if (resObj.has("companyName")) {
                            detail.setCompanyName(resObj.getString("companyName"));
                        }

                        return detail;
                    } else {
                        return null;
                    }
                } else {
                    jObj.getString("message");
                    return null;
                }
            } else {
                return null;
            }
        } catch (JSONException jsonEx) {
            // After logging, control falls through to the final return null.
            Log.d(TAG, jsonEx.getMessage());
        }
        return null;
    }

    /**
     * Deletes the database row first, then the cached image if the URL carries the local prefix.
     * It checks the external cache when storage is mounted, then the app files directory. Returns
     * the file deletion result, or true when no local file exists or the image is remote. It is
     * static so DetailCleaner can call it directly.
     */
    public static boolean deleteDetail(DetailDbDao dbDao, Context ctxt, CitybeeItemDetail detail) {
        String fileName;
        File imgFile;
        File myCacheDir;

        // deleting image
        String imgUrl = detail.getImageUrl();
        dbDao.deleteItem(detail);

        // Only URLs rewritten by DetailLoader have this prefix; a remote URL has no cached file.
        if (imgUrl.startsWith("content://citybee.localfile/")) {       // file is local
            fileName = imgUrl.substring(
                    "content://citybee.localfile/".length());

            if (Environment.getExternalStorageState().equals(
                    android.os.Environment.MEDIA_MOUNTED)) {
                myCacheDir = new File(
                        android.os.Environment.getExternalStorageDirectory(),
                        "CityBee_cache/detail");

                imgFile = new File(myCacheDir.getAbsolutePath(), fileName);

                // deleting
                if (imgFile.exists()) {
                    return imgFile.delete();
                }
            }
            // Reached when external storage is unmounted or the file was not found there.
            myCacheDir = new File(ctxt.getFilesDir().getAbsolutePath()
                    + "/detail");

            imgFile = new File(myCacheDir.getAbsolutePath(), fileName);

            // deleting
            if (imgFile.exists()) {
                return imgFile.delete();
            }
        }
        return true;
    }

    /**
     * Does nothing when the item is not in the database.
     */
    public void setDetailFavoriteState(String itemId, String type, boolean favorite) {
        CitybeeItemDetail detail = dbDao.getDetailItem(type, itemId);
        if (detail != null) {
            detail.setFavorite(favorite);
            dbDao.updateDetail(detail);
        }
    }

    private void queueDetail(DetailDbDao dbDao, CitybeeItemDetail detail) {
        DetailToLoad det = new DetailToLoad(dbDao, cacheDir, detail);
        // Push and notify happen under the stack's lock, so a loader blocked in wait wakes for
        // this item.
        synchronized (detailsToLoad) {
            detailsToLoad.push(det);
            detailsToLoad.notifyAll();
        }

        if (detailLoaderThread.getState() == Thread.State.NEW) {
            detailLoaderThread.start();
        }

    }

    /**
     * A new cleaner is created on each call, so every call starts its own pass over the database.
     */
    public void startCleaningDetails(Context ctxt) {
        DetailCleaner detailCleanerThread = new DetailCleaner(dbDao, ctxt);
        if (detailCleanerThread.getState() != Thread.State.RUNNABLE) {
            detailCleanerThread.start();
        }
    }

    /**
     * Returns the raw value of the first ADR property of the first vCard in the string. Returns ""
     * for null or empty input, a parse failure, or no ADR property.
     */
    private String addressExtractor(String vCardString) {
        if (vCardString == null || "".equals(vCardString)) {
            return "";
        }

        // converting string data into VData tree
        VCardParser parser = new VCardParser();
        VDataBuilder builder = new VDataBuilder();
        try {
            boolean parsed = parser.parse(vCardString, "UTF-8", builder);
            if (!parsed) {
                return "";
            }
        } catch (VCardException e) {
            e.printStackTrace();
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }

        List<VNode> contacts = builder.vNodeList;
        // Only the first contact is looked at; any further vCards in the string are ignored.
        if (contacts.size() > 0) {      // reading values from first contact
            VNode myContact = contacts.get(0);
            Iterator<PropertyNode> vCardIterator = myContact.propList
                    .iterator();
            while (vCardIterator.hasNext()) {
                PropertyNode prop = vCardIterator.next();
                if ("FN".equals(prop.propName)) {
                    String propValue = prop.propValue;
                } else if ("ADR".equals(prop.propName)) {
                    return prop.propValue;
                }
            }
        }

        return "";
    }

    /**
     * Any later use needs getInstance, which reopens the handle.
     */
    public void closeDb() {
        if (dbDao != null) {
            dbDao.close();
        }
    }

    /**
     * Carries the dao and cache directory with the detail, so the loader does not read manager
     * fields.
     */
    class DetailToLoad {
        public CitybeeItemDetail detail;

        public DetailDbDao dbDao;
        public File cacheDir;

        public DetailToLoad(DetailDbDao dbDao, File cacheDir,
                            CitybeeItemDetail detail) {
            this.detail = detail;

            this.dbDao = dbDao;
            this.cacheDir = cacheDir;
        }
    }

    /*
     * Threads
     */
    class DetailLoader extends Thread {
        /**
         * Loops until the app is no longer alive or the thread is interrupted. It waits on the
         * stack while it is empty. For each popped detail it downloads the image, rewrites the URL
         * to the local copy and saves the detail. App liveness is checked only at the top of each
         * loop, so a thread blocked in wait stays there until something is queued.
         */
        @Override
        public void run() {
            CitybeeItemDetail detail;

            try {
                while (true) {
                    if (!CityBeeActivity.isAppAlive()) {
                        return;
                    }
                    // thread waits until there are detail in the detailsToLoad stack
                    synchronized (detailsToLoad) {
                        if (detailsToLoad.size() == 0) {
                            // Checked under the monitor, so a detail queued just before is not
                            // missed; wait releases it, and notifyAll in queueDetail wakes it.
                            detailsToLoad.wait();
                        }
                    }
                    if (detailsToLoad.size() > 0) {
                        DetailToLoad detailToLoad;
                        synchronized (detailsToLoad) {
                            detailToLoad = detailsToLoad.pop();
                        }
                        detail = detailToLoad.detail;

                        DetailDbDao dbDao = detailToLoad.dbDao;
                        File cacheDir = detailToLoad.cacheDir;

                        String imgUrl = null;
                        try {
                            // download image into the cache directory
                            imgUrl = getDownloadedImageUrl(cacheDir, detail.getImageUrl());
                        } catch (Exception e) {
                            Log.e(TAG, "Detail to load was null.");
                        }

                        // If the download fails, the remote URL is kept and the detail is still
                        // saved.
                        if (imgUrl != null) {
                            detail.setImageUrl("content://citybee.localfile/"
                                    + imgUrl);
                        }

                        // save detail into data base
                        if (detail != null) {
                            dbDao.saveDetail(detail);
                        }
                    }

                    // interrupted() also clears the flag. An interrupt during wait arrives instead
                    // as InterruptedException, which ends run the same way.
                    if (Thread.interrupted()) {
                        break;
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Removes only "action" and "offer" details; other categories stay.
     */
    public class DetailCleaner extends Thread {
        DetailDbDao dbDao;
        Context ctxt;

        public DetailCleaner(DetailDbDao dbDao, Context ctxt) {
            this.dbDao = dbDao;
            this.ctxt = ctxt;
        }

        @Override
        public void run() {
            List<CitybeeItemDetail> actions = this.dbDao
                    .getCategory("action");
            List<CitybeeItemDetail> offers = this.dbDao
                    .getCategory("offer");

            Date currentDate = new Date();

            for (CitybeeItemDetail detail : actions) {
                // Expects each stored action and offer to have an end date. For example, an end
                // date of yesterday means deletion, while later today means the detail is kept.
                if (detail.getEndDate().before(currentDate)) {
                    deleteDetail(dbDao, ctxt, detail);
                }
            }

            for (CitybeeItemDetail detail : offers) {
                if (detail.getEndDate().before(currentDate)) {
                    deleteDetail(dbDao, ctxt, detail);
                }
            }
        }
    }
}
