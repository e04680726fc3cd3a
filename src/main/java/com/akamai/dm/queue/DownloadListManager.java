/*
 * Keeps one shared registry of download requests in four collections: running (active), waiting
 * (queued), paused or failed (incomplete) and finished (complete). Requests move between these
 * collections as user commands and download events arrive. The public start, resume, pause, cancel
 * and remove calls create or stop SingleDownload workers, which report back through
 * handleSingleDownloadEvent. That handler updates the list file, starts the next queued request,
 * retries network errors after a countdown, asks about overwrites or restarts, and forwards events
 * to listeners registered per URL. Requests are keyed by source URL, and lookups can ignore the
 * query string and rekey a stored entry under the new URL. Targets come from file choosers, an
 * automatic folder or one folder shared by a bundle, and the last folder is kept in the same list
 * file that seeds unfinished downloads at construction.
 */
package com.akamai.dm.queue;

import com.akamai.dm.download.DownloadFile;
import com.akamai.dm.download.ISingleDownloadEventListener;
import com.akamai.dm.download.SingleDownload;
import com.akamai.dm.download.SingleDownloadEvent;
import com.akamai.dm.exception.DMException;
import com.akamai.dm.stateReporter.DLMStateReport;
import com.akamai.dm.stateReporter.StateReport;
import com.akamai.dm.stateReporter.StateReporter;
import com.akamai.dm.util.DMCodes;
import com.akamai.dm.util.DMConfig;
import com.akamai.dm.util.DMUtils;
import com.akamai.dm.util.FileChooserUtils;
import com.akamai.dm.util.Log;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * This class implements the engine for listing downloads. All singeDownload
 * objects are linked to this object. The manager can start a download, pause
 * a download, resume a download, cancel a download and remove a download.
 * The file stored locally aids in to keep the persistence of the download list.
 * 
 */
public class DownloadListManager implements ISingleDownloadEventListener {

    /**
     * Created lazily by getDownloadListManager; the language of that first call fixes the texts
     * and font for as long as the instance lives.
     */
    private static DownloadListManager singleInstance = null;
    /**
     * Incremented before each SingleDownload is built and passed to it as its id; it is never
     * reset or decremented.
     */
    private int downloadsCounter = 0;
    /**
     * Source URL to ActiveDownloadRequest for every download that has a worker. A paused download
     * keeps its entry, and putting the same URL again replaces the earlier entry. Entries leave
     * through remove(), cleanUpDownloadLists and the completion branch of
     * handleSingleDownloadEvent.
     */
    private Map activeDownloads = new HashMap();
    /**
     * Requests waiting for a free slot, in arrival order; getNextQueuedDownload scans from the
     * front. Membership is tested with List.contains and remove, so matching follows
     * DownloadRequestParams.equals.
     */
    private List queuedDownloads = new ArrayList();
    /**
     * Source URL to request for downloads that are not running but not finished. It is seeded from
     * the list file in the constructor, refreshed by cleanupIncompleteDownloads and rekeyed when a
     * matching URL arrives with a different query string.
     */
    private Map incompleteDownloads = new HashMap();
    /**
     * Source URL to request for downloads finished while this instance runs; only the
     * SD_COMPLETED_OK branch of handleSingleDownloadEvent adds to it, and launchDownload reads
     * from it.
     */
    private Map completeDownloads = new HashMap();
    /**
     * RegisteredEventListener entries that pair a URL (or null for every URL) with a listener; the
     * same listener may appear several times, and each entry is notified separately.
     */
    private List allEventListeners = new ArrayList();
    /**
     * Stores the download lines and the last chosen folder; stays null if its construction fails
     * in initListFile.
     */
    private DownloadListFile downloadListFile = null;
    /**
     * Localized texts and button labels, first set for the construction language.
     * handleSingleDownloadEvent later replaces them with the codes of whichever active download
     * sent the latest event.
     */
    private DMCodes m_DMCodes = null;
    /**
     * Applied to the frame before the AWT FileDialog is shown on Mac.
     */
    private Font m_font;
    /**
     * Shared state reporter; each new SingleDownload registers with it, and removal reports are
     * sent to it.
     */
    private StateReporter reporter = null;

    /**
     * @param language
     *            The language for which this engine should operate. The values
     *            are specified and documented in com.akamai.dm.util.DMUtils
     */
    private DownloadListManager(String language) {
        // In the synchronized views each single get, put or remove takes the collection's lock.
        // Code that iterates copies the contents into a new ArrayList first instead of walking the
        // live view.
        activeDownloads = Collections.synchronizedMap(activeDownloads);
        queuedDownloads = Collections.synchronizedList(queuedDownloads);
        incompleteDownloads = Collections.synchronizedMap(incompleteDownloads);
        completeDownloads = Collections.synchronizedMap(completeDownloads);
        allEventListeners = Collections.synchronizedList(allEventListeners);

        // Must run before the loop below, which reads downloadListFile. If creating the file
        // failed, the field is null and no saved downloads are loaded.
        initListFile(language);

        List savedDownloads = null;
        if (downloadListFile != null) {
            savedDownloads = downloadListFile.getDownloadsList();
            Iterator it = savedDownloads.iterator();

            while (it.hasNext()) {
                DownloadRequestParams drp = ((DownloadRequestParams) it.next());
                // Saved lines become incomplete entries keyed by source, so a later line with the
                // same source overwrites an earlier one. Their downloaded byte counts are filled
                // in later by cleanupIncompleteDownloads.
                incompleteDownloads.put(drp.getSource(), drp);
            }
        }

        // Initialize DMCodes
        m_DMCodes = new DMCodes();
        m_DMCodes.init(language);
        m_font = m_DMCodes.getFontForLanguage(language);

        // get the instance of the reporter
        reporter = StateReporter.getStateReporter();

    }

    /**
     * The access point to the singleton.
     * 
     * @param language
     *            The language for which this engine should operate. The values
     *            are specified and documented in com.akamai.dm.util.DMUtils
     * @return The instance of this class. The class is created if not already
     *         created.
     */
    public static synchronized DownloadListManager getDownloadListManager(String language) {
        // The language argument matters only on the first call; later calls return the existing
        // instance whatever they pass. Synchronizing on the class keeps two concurrent first calls
        // from building two instances.
        if (singleInstance == null) {
            singleInstance = new DownloadListManager(language);
        }

        return singleInstance;

    }

    /**
     * Searches the Incomplete download lists for URL. Ignoring the Query String.
     * The downloadUrl is the url without the query string
     */
    private DownloadRequestParams findUrlIgnoreQueryIncomplete(
            String downloadUrl, DownloadRequestParams downloadData) {
        // Returns the first incomplete request, in the copied HashMap's order, whose source
        // contains downloadUrl anywhere. Failing that, it returns the first bundle-enabled request
        // whose bundle identifier equals the caller's, or null. A URL match found after a bundle
        // candidate still wins, because the loop only returns early on a URL match. Example:
        // downloadUrl "a.zip" matches a stored "a.zip?t=1".
        Iterator it = new ArrayList(incompleteDownloads.values()).iterator();
        DownloadRequestParams bundleResumptionDownload = null;
        boolean bundleResumptionDownloadSelected = false;

        DownloadRequestParams downloadReq = null;
        while (it.hasNext()) {
            downloadReq = (DownloadRequestParams) it.next();

            if (downloadReq.getSource().indexOf(downloadUrl, 0) != -1) {

                return downloadReq;
            } else {
                // The bundle fallback keeps only the first candidate seen; later bundle matches
                // are ignored.
                if (downloadReq.isBundleEnabled()
                        && !bundleResumptionDownloadSelected) {
                    if (downloadData.getBundleIdentifier() == downloadReq
                            .getBundleIdentifier()) {
                        bundleResumptionDownload = downloadReq;
                        bundleResumptionDownloadSelected = true;
                    }
                }
            }
        }

        return bundleResumptionDownload;
    }

    /**
     * Searches the Active download list for URL. Ignoring the Query String The
     * downloadUrl is the url without the query string
     */
    private ActiveDownloadRequest findUrlIgnoreQueryActive(String downloadUrl,
            DownloadRequestParams downloadData) {
        // Containment, not equality, decides the match. Example: downloadUrl "a.zip" also matches
        // a stored "data.zip?x=1", and the first hit in the copied map's order is returned.
        Iterator it = new ArrayList(activeDownloads.values()).iterator();

        ActiveDownloadRequest downloadReq = null;
        while (it.hasNext()) {
            downloadReq = (ActiveDownloadRequest) it.next();

            if (downloadReq.getSingleDownload().getRequest().getSource()
                    .indexOf(downloadUrl, 0) != -1) {
                // Side effect: the caller's request takes the active download's full source, so
                // later lookups by that source hit activeDownloads exactly.
                downloadData.setSource(downloadReq.getSingleDownload()
                        .getRequest().getSource());

                return downloadReq;
            }
        }

        return null;
    }

    /**
     * Starts a new download or resume a download. If request is new start as
     * new, else it would be resumed, it also check the states before
     * proceeding.
     * 
     * @param downloadData
     *            the download request.
     * @param isNewDownload
     *            true if, the download is new. If the request for the url comes
     *            for the first time then it is a new download.
     * @param callingUiComponent
     *            The component which called this method to start a download.
     */
    public synchronized boolean startDownload(
            DownloadRequestParams downloadData, boolean isNewDownload,
            Component callingUiComponent) {
        MessagesHandler messagesHandler = new MessagesHandler(downloadData
                .getLanguage());
        boolean started = false;

        // A brand-new request that is not being recovered skips all status checks and starts
        // fresh; every other request is dispatched on the status it carries.
        if (isNewDownload && !downloadData.isRecovery()) {
            started = startDownload(downloadData, callingUiComponent, true);
        } else {
            boolean shouldRestart = false;
            int dialogResponse = -1;
            switch (downloadData.getDownloadStatus()) {
            case DMCodes.SD_COMPLETED_OK:
                // Already finished: the user is asked, and OK restarts it through the
                // shouldRestart path with isNewDownload false.
                dialogResponse = messagesHandler.showMessage(DMCodes.TYPE_INFO, DMCodes.DOWNLOAD_DONE, downloadData.getSource(), callingUiComponent);
                if (dialogResponse == JOptionPane.OK_OPTION)
                    shouldRestart = true;
                break;
            // No break: after the retry counter is reset, control falls through into the SD_PAUSED
            // case and resumes like a paused download.
            case DMCodes.SD_RETRY_AFTER: {
                downloadData.resetRetryAttemps();
            }
            case DMCodes.SD_PAUSED:
                // Resuming needs the partial file at getTarget(); resumeDownload then finds the
                // request by source in activeDownloads or incompleteDownloads.
                if (targetFileExists(downloadData)) {

                    started = resumeDownload(downloadData.getSource());
                } else {
                    //
                    // if the target does not exist, then
                    // it should be downloaded again. Irrespective of whether it
                    // is a new or an existing download
                    //
                    started = startDownload(downloadData, callingUiComponent,
                            true);
                }
                break;

            // Any in-progress status, and SD_CANCELLED, only tells the user the download is
            // running; returning true keeps callers from starting a second one.
            case DMCodes.SD_WORKING:
            case DMCodes.SD_INITIALIZE:
            case DMCodes.SD_CONNECTING:
            case DMCodes.SD_CONNECTED:
            case DMCodes.SD_PRE:
            case DMCodes.SD_CANCELLED:
            case DMCodes.SD_INTEG_CHECK:
                messagesHandler.showMessage(DMCodes.TYPE_INFO, DMCodes.DOWNLOAD_ALREADY_RUNNING, downloadData.getSource(), callingUiComponent);
                started = true;
                break;

            case DMCodes.SD_FAILED:
                dialogResponse = messagesHandler.showMessage(DMCodes.TYPE_INFO, DMCodes.DOWNLOAD_WAS_ERROR, downloadData.getSource(), callingUiComponent);
                if (dialogResponse == JOptionPane.OK_OPTION)
                    shouldRestart = true;
                break;

            case DMCodes.SD_FATAL:
                dialogResponse = messagesHandler.showMessage(DMCodes.TYPE_INFO, DMCodes.DOWNLOAD_WAS_FATAL_ERROR, downloadData.getSource(), callingUiComponent);
                if (dialogResponse == JOptionPane.OK_OPTION)
                    shouldRestart = true;
                break;

            // Restarting and queued requests go through the full start path again as new
            // downloads, and that path decides whether a slot is free.
            case DMCodes.SD_RESTARTING:
                started = startDownload(downloadData, callingUiComponent, true);
                break;

            case DMCodes.SD_QUEUED:
                started = startDownload(downloadData, callingUiComponent, true);
                break;

            // Unknown statuses are only logged, and started stays false.
            default:
                Log.info(this, "Invalid download status: "
                        + downloadData.getDownloadStatus() + " for url: "
                        + downloadData.getSource());
            }
            // Reached only after OK on the completed, failed or fatal prompts; the restart passes
            // isNewDownload false to the new SingleDownload.
            if (shouldRestart) {
                started = startDownload(downloadData, callingUiComponent, false);
            }
        }
        // True also covers "already running" and "queued"; false means target selection was
        // cancelled, the status was unknown or a prompt was declined.
        return started;
    }

    /**
     * Searches the active and incomplete download list for the given
     * downloadData. And returns the matching download request as
     * DownloadRequestParams Object. It also handles disregard query for the
     * active downloads.
     * 
     * 
     * @param downloadData
     *            The DownloadRequestParams which will be searched for in the
     *            active and incomplete download lists.
     * @return The matching DownloadRequestParams in the active and incomplete
     *         download list.
     */
    public DownloadRequestParams searchUrl(DownloadRequestParams downloadData) {

        Log.info(this, "Searching url: " + downloadData.getSource());

        // Exact lookup first; the query-free search below runs only if this misses and the request
        // allows ignoring the query.
        ActiveDownloadRequest adr = (ActiveDownloadRequest) activeDownloads
                .get(downloadData.getSource());
        if (adr != null)
            Log.info(this, "Url was found in the active downloads.");

        DownloadRequestParams previousRequest = null;
        String downloadUrl = downloadData.getSource();
        // Index of the first '?'. A '?' at index 0, or none at all, leaves the full source as the
        // search key.
        int idxEndOfUrl = downloadData.getSource().indexOf('?', 0);

        // Example: source "a.zip?t=2" with no exact active match is cut to "a.zip", and
        // findUrlIgnoreQueryActive then finds an active "a.zip?t=1".
        if (downloadData.isDisregardQuery() && adr == null) {
            if (idxEndOfUrl > 0)
                downloadUrl = downloadData.getSource().substring(0,
                        idxEndOfUrl);
            else
                downloadUrl = downloadData.getSource();
            Log.info(this, "Searching for url ignoring the query string");
            adr = findUrlIgnoreQueryActive(downloadUrl, downloadData);

            if (adr != null) {
                Log
                        .info(this,
                                "Url was found in the active downloads, after disregard query.");
                // The caller continues with the key under which the running download is stored.
                downloadData.setSource(adr.getSingleDownload().getSourceUrl());
            }
        }

        if (adr != null) {
            // An active match wins outright; incomplete entries are not consulted.
            previousRequest = adr.getSingleDownload().getRequest();
        } else {
            // Byte counts are refreshed, and finished files dropped from incompleteDownloads,
            // before that map is searched.
            cleanupIncompleteDownloads();

            previousRequest = (DownloadRequestParams) incompleteDownloads
                    .get(downloadData.getSource());
            if (previousRequest != null) {
                Log.info(this, "Url was found in the incomplete download.");
            } else {
                // A bundle member can match through a sibling: any incomplete request with the
                // same bundle identifier is taken and then rewound through getPrev() to the first
                // member of its chain.
                if (downloadData.isBundleEnabled()) {

                    DownloadRequestParams downloadReq = null;
                    Iterator it = new ArrayList(incompleteDownloads.values()).iterator();
                    while (it.hasNext()) {
                        downloadReq = (DownloadRequestParams) it.next();
                        if (downloadData.getBundleIdentifier() == downloadReq
                                .getBundleIdentifier()) {
                            previousRequest = downloadReq;
                            while (previousRequest.getPrev() != null) {
                                previousRequest = previousRequest.getPrev();
                            }
                            Log
                                    .info(
                                            this,
                                            "A Url of the same Bundle was found in the incomplete downloads - "
                                                    + previousRequest
                                                            .getSource());
                            break;
                        }
                    }
                }
            }
        }

        // Last resort, only for query-disregarding requests with no active match: a containment
        // match among incomplete entries, which is then rekeyed under the new URL.
        if ((previousRequest == null) && (downloadData.isDisregardQuery())
                && adr == null) {

            previousRequest = findUrlIgnoreQueryIncomplete(downloadUrl,
                    downloadData);

            if (previousRequest != null) {
                Log
                        .info(this,
                                "Url was found in the incomplete downloads, after disregard query.");

                // The stored entry's per-URL persistent file is deleted first; a failure here is
                // only logged, and the rekeying still happens.
                try {
                    downloadListFile
                            .removeURLPersistentFile(previousRequest.getSource());
                } catch (DMException ec) {
                    Log.info(this, "Error while removing persistent file for "
                            + previousRequest.getSource());
                }
                // The old key must be removed before setSource changes it, or the stale key stays
                // in the map. The entry then takes the new source and recovery URL and is stored
                // under the new key.
                incompleteDownloads.remove(previousRequest.getSource());
                previousRequest.setSource(downloadData.getSource());
                previousRequest.setRecoveryUrl(downloadData.getRecoveryUrl());
                incompleteDownloads.put(previousRequest.getSource(),
                        previousRequest);
            }
        }
        // Null means no active, incomplete or bundle match; otherwise the caller gets the stored
        // request object from the map itself.
        return previousRequest;
    }

    /*
     * The target has to be resolved when the parameter "target" is "Auto" or
     * "desktop".
     */
    private boolean isTargetResolutionRequired(DownloadRequestParams downloadData) {
        // Case-insensitive comparison against the auto and desktop flags; a null target gives
        // false because equalsIgnoreCase(null) is false.
        boolean resolutionRequired = false;
        String target = downloadData.getTarget();

        if (DMConfig.INPUT_AUTO_TARGET_FLAG.equalsIgnoreCase(target) || DMConfig.INPUT_DESKTOP_TARGET_FLAG.equalsIgnoreCase(target)) {
            resolutionRequired = true;
        }

        return resolutionRequired;
    }

    private boolean isLaunchEnabled(DownloadRequestParams downloadData) {

        boolean launchEnabled = false;

        if (DMConfig.INPUT_OPTION_WHEN_DONE_YD.equalsIgnoreCase(downloadData.getLaunchWhenDone())
                || DMConfig.INPUT_OPTION_WHEN_DONE_Y.equalsIgnoreCase(downloadData.getLaunchWhenDone())) {
            launchEnabled = true;
        }

        return launchEnabled;
    }

    /**
     * The component comes before the boolean here, unlike the public three-argument startDownload,
     * and Java uses that order to tell the overloads apart. This overload always passes isResume
     * false.
     */
    private boolean startDownload(DownloadRequestParams downloadData,
            Component callingUiComponent, boolean isNewDownload) {
        return startDownload(downloadData, callingUiComponent, isNewDownload,
                false);
    }

    private boolean startDownload(DownloadRequestParams downloadData,
            Component callingUiComponent, boolean isNewDownload,
            boolean isResume) {
        boolean started = false;
        // A target that is missing, empty or one of the auto/desktop flags is resolved here,
        // possibly through a dialog, before anything is created.
        if (downloadData.getTarget() == null || downloadData.getTarget().equals("") || isTargetResolutionRequired(downloadData)) {
            selectTarget(downloadData, callingUiComponent);
        }

        // The user cancelled the download
        if (!downloadData.isToBeDownloaded() || downloadData.getTarget() == null) {
            // Nothing has been registered yet, so returning false leaves every collection
            // untouched.
            return started;
        }

        // The counter is incremented before use, so ids start at 1.
        downloadsCounter++;
        SingleDownload singleDownload = new SingleDownload(
                downloadData, downloadData.getTarget(), this,
                downloadsCounter, isNewDownload, isResume);
        singleDownload.setDownloadListFile(downloadListFile);
        // the singleDownload should be registered with the SR
        singleDownload.register(reporter);
        reporter.addDownload(singleDownload);

        ActiveDownloadRequest adr = new ActiveDownloadRequest(singleDownload,
                callingUiComponent);

        // The download is listed as active before the slot count below, so the count includes
        // itself; an earlier entry for the same source is replaced.
        activeDownloads.put(downloadData.getSource(), adr);

        // Paused downloads keep their activeDownloads entry but do not use a slot, so they are
        // subtracted from the size in both limit checks.
        Iterator active = new ArrayList(activeDownloads.values()).iterator();
        int pausedDownloads = 0;
        while (active.hasNext()) {
            if(((ActiveDownloadRequest)active.next()).getSingleDownload().getRequest()
                    .getDownloadStatus() == DMCodes.SD_PAUSED ){
                pausedDownloads ++;
            }
        }

        // By Java precedence this reads: (forced-last and earlier downloads unfinished) OR (over
        // the limit AND not a resume AND not forced AND not already in the queue). Example: with
        // MAX_ACTIVE_DOWNLOADS 3, four entries including this one, one of them paused, gives 3,
        // which is not over the limit, so nothing is queued.
        if ((downloadData.isForceDownloadLast() && !downloadData.arePrevDownloadsComplete())
                || ((activeDownloads.size() - pausedDownloads > DMConfig.MAX_ACTIVE_DOWNLOADS) && !isResume && !downloadData.isForceDownload())
                && (downloadData.getDownloadStatus() != DMCodes.SD_QUEUED || (downloadData.getDownloadStatus() == DMCodes.SD_QUEUED && !queuedDownloads.contains(downloadData)))) {

            // The queued request keeps its SingleDownload and activeDownloads entry. Listeners for
            // this URL receive an SD_QUEUED event built here, with the current counter as its id.
            downloadData.setDownloadStatus(DMCodes.SD_QUEUED);
            queuedDownloads.add(downloadData);
            SingleDownloadEvent singleDownloadEvent = new SingleDownloadEvent(
                    downloadsCounter, downloadData, DMCodes.SD_QUEUED);
            delegateEventToListeners(singleDownloadEvent);
        }

        // Starting, even when only queued, takes the request out of the incomplete and complete
        // maps, so it is listed only as active.
        incompleteDownloads.remove(downloadData.getSource());
        completeDownloads.remove(downloadData.getSource());

        try {

            // The request is written to the list file before it starts; a failure is shown to the
            // user but does not stop the download.
            downloadListFile.addDownloadLine(downloadData);

        } catch (DMException e) {
            MessagesHandler messagesHandler = new MessagesHandler(downloadData.getLanguage());

            messagesHandler.showMessage(e.getExcpetionSevirity(), e.getExcpetionCode(), downloadData.getSource(), callingUiComponent);

        }

        boolean forceStart = false;

        // forceStart also covers a request marked SD_QUEUED that is no longer in the queue, such
        // as one just taken out by resumeDownload or getNextQueuedDownload.
        if (downloadData.isForceDownload()
                || (!queuedDownloads.contains(downloadData) && downloadData.getDownloadStatus() == DMCodes.SD_QUEUED))
            forceStart = true;

        // Starts when a slot is free, when resuming or when forced, unless the request must wait
        // for earlier downloads. A request queued above fails both parts here and stays queued.
        if (((activeDownloads.size() - pausedDownloads <= DMConfig.MAX_ACTIVE_DOWNLOADS) || isResume || forceStart)
                && (!downloadData.isForceDownloadLast() || downloadData.arePrevDownloadsComplete())) {
            // Only SD_QUEUED is replaced, by SD_PRE; any other status carries over into the
            // started download.
            if (downloadData.getDownloadStatus() == DMCodes.SD_QUEUED)
                downloadData.setDownloadStatus(DMCodes.SD_PRE);

            queuedDownloads.remove(downloadData);
            // The force flag is single-use: it is cleared once the download starts, so a later
            // restart obeys the limit again.
            downloadData.setForceDownload(false);
            singleDownload.start();
        }

        // True whether the download started or was only queued.
        started = true;

        return started;

    }

    /*
     * Removes the old download including the task and the entry in the
     * Download list file Removes the file on the disk
     */
    private void restartWithNewTarget(String source) {
        Log.info(this,
                "**********************  restartWithNewTarget " + source);
        // Expects the source to still be in activeDownloads; the running request supplies both the
        // copy and the dialog parent.
        ActiveDownloadRequest adr = (ActiveDownloadRequest) activeDownloads
                .get(source);
        DownloadRequestParams prevRequest = adr.getSingleDownload()
                .getRequest();
        DownloadRequestParams newRequest = null;

        // The copy has its target cleared, so the start path runs selectTarget and asks for a new
        // location.
        newRequest = new DownloadRequestParams(prevRequest);
        newRequest.clearTarget();
        restart(prevRequest, newRequest, adr.getComponent());
    }

    /*
     * Removes the old download including the task and the entry in the
     * Download list file Removes the file on the disk
     */
    private void restartWithSameTarget(String source) {
        Log.info(this,
                "**********************  restartWithSameTarget " + source);
        ActiveDownloadRequest adr = (ActiveDownloadRequest) activeDownloads
                .get(source);
        DownloadRequestParams prevRequest = adr.getSingleDownload()
                .getRequest();
        DownloadRequestParams newRequest = null;

        newRequest = new DownloadRequestParams(prevRequest);
        // Marking the copy's target as allocated lets removeTargetFiles in restart delete the
        // existing files at that path, because it only deletes allocated targets.
        newRequest.setTargetAllocated(true);

        // The new request keeps the status 14 of the previous one
        if (prevRequest.getDownloadStatus() == DMCodes.SD_RESTARTING)
            newRequest.setDownloadStatus(DMCodes.SD_RESTARTING);
        restart(prevRequest, newRequest, adr.getComponent());
    }

    private void restart(DownloadRequestParams prevRequest,
            DownloadRequestParams newRequest, Component component) {

        // If any target file cannot be deleted, the user has already been told and nothing is
        // removed or restarted.
        if (removeTargetFiles(newRequest, component)) {
            // The old entry is dropped without stopping it, keeping it incomplete or deleting
            // files. Its activeDownloads entry is then replaced when the new start puts a request
            // under the same key.
            remove(prevRequest.getSource(), false, false, false);
            // the copy starts as new, whether or not the old request came back from disk
            newRequest.setIsRecovery(false);
            // The public entry point with isNewDownload true skips the status switch, because
            // recovery was just turned off.
            startDownload(newRequest, true, component);
        }
    }

    /**
     * stopDownload drops the entry from activeDownloads and sends the worker PAUSE (with
     * makeIncomplete) or CANCEL. Unless makeIncomplete is set, the incompleteDownloads entry is
     * deleted. canRemoveTargetFiles marks the request done, reports it, deletes files and the list
     * line for some statuses, and updates the activation file. The completeDownloads entry is
     * always dropped; without stopDownload, an activeDownloads entry is normally left in place.
     */
    private void remove(String source, boolean stopDownload,
            boolean makeIncomplete, boolean canRemoveTargetFiles) {

        ActiveDownloadRequest activeRequests = (ActiveDownloadRequest) activeDownloads
                .get(source);
        DownloadRequestParams req = null;
        if (activeRequests != null) {
            req = activeRequests.getSingleDownload().getRequest();

            if (stopDownload) {
                activeDownloads.remove(source);
                if (makeIncomplete) {
                    // The request moves to incompleteDownloads under the same key, so resume finds
                    // it there once the active entry is gone.
                    activeRequests.getSingleDownload().stopDownload(DMCodes.PAUSE_COMMAND);

                    incompleteDownloads.put(source, activeRequests
                            .getSingleDownload().getRequest());
                } else {
                    activeRequests.getSingleDownload().stopDownload(DMCodes.CANCEL_COMMAND);
                }
            }
        } else {
            // Not running: the request, if any, comes from incompleteDownloads, so file removal
            // also works for paused downloads loaded from the list file.
            req = (DownloadRequestParams) incompleteDownloads.get(source);
        }

        if (!makeIncomplete) {
            incompleteDownloads.remove(source);
        }

        if (canRemoveTargetFiles && req != null) {
            req.setIsDone(true);
            reportRemovingDownload(req);
            int status = req.getDownloadStatus();
            // Only these statuses lead to deleting the files and the list-file line; a completed
            // or still running request keeps both.
            if (status == DMCodes.SD_CANCELLED ||
                    status == DMCodes.SD_FAILED ||
                    status == DMCodes.SD_FATAL ||
                    status == DMCodes.SD_PAUSED ) {
                // if it was being downloaded, remove it from
                // activeDownloads - this is in addition to stopDownload above
                if (activeDownloads.containsKey(source))
                    activeDownloads.remove(source);
                // A null component leaves any locked-file message without a parent window.
                removeTargetFiles(req, null);
                removeFileEntry(source);
            }
            removeActivationFile(req);
        }
        completeDownloads.remove(source);
    }

    private void removeFileEntry(String source) {
        // Failures are logged, not rethrown, so callers go on with their in-memory cleanup.
        Log.info(this, "Remove file entry for " + source);
        try {
            downloadListFile.removeDownloadLine(source);
        } catch (DMException e) {
            Log.info(this, "Removal failed: " + e);
        }
    }

    /**
     * Checks only the working path from getTarget(), not the final file from getTargetView(); a
     * null target counts as missing.
     */
    private static boolean targetFileExists(DownloadRequestParams downloadData) {
        boolean exists = false;

        String dlmFileName = downloadData.getTarget();
        if (dlmFileName != null) {
            File file = new File(dlmFileName);
            exists = file.exists();
        }
        return exists;
    }

    /**
     * Deletes the working file (getTarget) and the final file (getTargetView), but only when the
     * target was allocated; a missing file counts as removed. Each failed delete shows a
     * locked-file message, and the result is false if either delete failed.
     */
    public static boolean removeTargetFiles(
            DownloadRequestParams downloadData, Component component) {
        boolean allRemoved = true;

        MessagesHandler messagesHandler = new MessagesHandler(downloadData
                .getLanguage());

        File file;
        String dlmFileName = downloadData.getTarget();
        String targetFileName = downloadData.getTargetView();

        if (dlmFileName != null) {
            file = new File(dlmFileName);
            if (downloadData.isTargetAllocated() && file.exists()) {
                if (!file.delete()) {
                    messagesHandler.showMessage(DMCodes.TYPE_ERROR, DMCodes.DOWNLOAD_FILE_LOCKED, downloadData.getSource(), component);
                    allRemoved = false;
                }
            }

        }

        if (targetFileName != null) {
            file = new File(targetFileName);
            if (downloadData.isTargetAllocated() && file.exists()) {

                if (!file.delete()) {
                    messagesHandler.showMessage(DMCodes.TYPE_ERROR, DMCodes.DOWNLOAD_FILE_LOCKED, downloadData.getSource(), component);
                    allRemoved = false;
                }
            }
        }

        return allRemoved;

    }

    /*
     * Gets the selected file from FileChooser to save the Downlaoded File this
     * will generate a Unique Target File
     */
    public void selectTarget(DownloadRequestParams downloadData,
            Component callingUiComponent) {
        // Sets the target through setTargetParameters, or leaves it unset or marks requests not to
        // be downloaded when the user backs out; startDownload checks isToBeDownloaded and
        // getTarget afterwards. Bundles choose one folder for their members, while single
        // downloads choose a file or get an automatic path.
        String sourceFileName = downloadData.getSourceFileName();
        String target = null;

        MessagesHandler messagesHandler = new MessagesHandler(downloadData
                .getLanguage());
        FileChooserUtils fu = new FileChooserUtils();
        JFileChooser fc = null;
        DownloadRequestParams bundledDownloadData = null;
        int fcButton = -1;
        // Computed once. In the bundle loop it is cleared after the first pass, so choosing
        // another location always opens the folder chooser.
        boolean resolutionRequired = isTargetResolutionRequired(downloadData);

        if (downloadData.isBundleEnabled()) {
            // 0: overwrite existing, 1: keep existing, 2: choose a different location
            int dialogResponse = MessagesHandler.CHOOSE_ANOTHER_LOCATION;
            List fileNames = new ArrayList();

            boolean overWriteRequired = false;

            // Repeats until the folder has no clashing names or the user picks overwrite or keep;
            // choosing another location goes back to the chooser.
            do {
                bundledDownloadData = downloadData;

                overWriteRequired = false;
                File selectedFolder = null;
                // Auto and desktop targets skip the dialog and act as if the user had approved.
                if (resolutionRequired) {
                    fcButton = JFileChooser.APPROVE_OPTION;
                } else {
                    fc = fu.create(getLastTargetFolder(), (String) null);
                    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    fcButton = fc.showDialog(callingUiComponent,
                            "Save");
                }


                String[] strFileNames = null;

                if (fcButton == JFileChooser.APPROVE_OPTION) {
                    if (resolutionRequired) {
                        // The folder is whatever DMUtils.chooseDirectory returns for the
                        // auto/desktop target value.
                        selectedFolder = new File(DMUtils.chooseDirectory(downloadData.getTarget()));
                        resolutionRequired = false;
                    } else {
                        selectedFolder = fc.getSelectedFile();
                    }

                    // The bundle target is the folder path ending in a separator; no member's file
                    // name is part of it.
                    target = selectedFolder.getAbsolutePath() + File.separatorChar;

                    // File.list() returns null when the path is not a readable directory;
                    // fileNames then stays empty, so no clash is reported.
                    strFileNames = selectedFolder.list();

                    fileNames.clear();

                    if (strFileNames != null) {
                        for (int i = 0; i < strFileNames.length; i++) {
                            fileNames.add(strFileNames[i]);

                        }
                    }

                    // Checking whether one of the files exist
                    // displaying the mutiple overwrite message if one of the
                    // files exist

                    while (bundledDownloadData != null) {

                        // Walks forward from the request passed in through getNext(), so members
                        // before it in the chain are not checked. The first name already in the
                        // folder triggers the prompt.
                        if (fileNames.contains(bundledDownloadData
                                .getSourceFileName())) {
                            overWriteRequired = true;
                            break;
                        }

                        bundledDownloadData = bundledDownloadData.getNext();
                    }

                    // Without a clash KEEP_EXISTING is assumed, which ends the loop; since no
                    // names exist there, every member is then flagged as overwritable.
                    if (overWriteRequired) {
                        int errorType = JOptionPane.QUESTION_MESSAGE;
                        int errorCode = DMCodes.TARGET_FILES_OF_BUNDLE_ALREADY_EXIST;

                        // Closing the prompt without choosing a button yields CLOSED, which is
                        // handled next.
                        dialogResponse = messagesHandler
                                .showOptionSelectMessage(
                                        errorType,
                                        errorCode,
                                        callingUiComponent,
                                        m_DMCodes.WarningMsgs[DMCodes.TARGET_FILES_OF_BUNDLE_ALREADY_EXIST],
                                        new String[] {
                                                m_DMCodes.DM_BTN_BUNDLE_OVERWRITE_EXISTING,
                                                m_DMCodes.DM_BTN_BUNDLE_KEEP_EXISTING,
                                                m_DMCodes.DM_BTN_BUNDLE_CHOOSE_DIFFERENT_LOCATION });

                        // A closed prompt cancels the whole forward chain: every member from this
                        // request on is marked not to be downloaded, and no target is set.
                        if (dialogResponse == MessagesHandler.CLOSED) {
                            bundledDownloadData = downloadData;

                            do {
                                bundledDownloadData.setToBeDownloaded(false);

                            } while ((bundledDownloadData = bundledDownloadData
                                    .getNext()) != null);

                            return;
                        }

                    } else
                        dialogResponse = MessagesHandler.KEEP_EXISTING;
                } else {
                    // Chooser cancelled: every member from this request forward is marked not to
                    // be downloaded, and no target is set.
                    bundledDownloadData = downloadData;

                    do {
                        bundledDownloadData.setToBeDownloaded(false);

                    } while ((bundledDownloadData = bundledDownloadData
                            .getNext()) != null);

                    return;
                }

            } while (dialogResponse == MessagesHandler.CHOOSE_ANOTHER_LOCATION);

            // Only a folder picked in the chooser is remembered; an automatic folder does not
            // change the last target folder.
            if (fc != null) {
                setLastTargetFolder(fc.getSelectedFile().getAbsolutePath());
            }
            // Only the request passed in receives the folder through setTargetParameters in this
            // method.
            downloadData.setTargetParameters( target );

            // Skip existing files when the user keeps them
            if (dialogResponse == MessagesHandler.KEEP_EXISTING
                    && fileNames.contains(downloadData.getSourceFileName())) {
                // Keep-existing for this request: it is skipped and unlinked from its neighbours,
                // so the chain goes around it.
                downloadData.setToBeDownloaded(false);
                // remove any bundle params associated with this single download
                if ( downloadData.getPrev() != null ) {
                    downloadData.getPrev().setNext( downloadData.getNext() );
                }
                if ( downloadData.getNext() != null ) {
                    downloadData.getNext().setPrev( downloadData.getPrev() );
                }
            } else
                downloadData.setCanBeOverWrittenFlag(true);

            bundledDownloadData = downloadData;

            // Second pass over the same forward chain: members whose files are kept are skipped
            // and detached with resetBundlePointers, and the rest may be overwritten.
            while (bundledDownloadData != null) {
                if (dialogResponse == MessagesHandler.KEEP_EXISTING
                        && fileNames.contains(bundledDownloadData
                                .getSourceFileName())) {
                    bundledDownloadData.setToBeDownloaded(false);
                    bundledDownloadData.resetBundlePointers();
                } else
                    bundledDownloadData.setCanBeOverWrittenFlag(true);

                if ( bundledDownloadData.getPrev() == null )
                    downloadData = bundledDownloadData;

                bundledDownloadData = bundledDownloadData.getNext();
            }

            bundledDownloadData = downloadData;

            while (bundledDownloadData != null) {
                bundledDownloadData = bundledDownloadData.getNext();
            }

            return;
        } else {
            // Single download with an auto or desktop target: setTargetParameters is given the
            // flag value itself before the checks below.
            if (resolutionRequired) {
                downloadData.setTargetParameters(downloadData.getTarget());
            }

            //           
            // if a target parameter is NOT specified, then ask the
            // user to choose a location for the target
            //
            if (downloadData.getTarget() == null) {
                fu = new FileChooserUtils();

                // Non-Mac systems use a Swing chooser with an overwrite loop; Mac uses the AWT
                // FileDialog below.
                if (!DMUtils.isMac()) {
                    File targetFile = null;
                    boolean targetSelected = false;
                    int intResponse = JOptionPane.YES_OPTION;
                    String intermediate = "";

                    while (!targetSelected) {
                        // Opens in the last remembered folder with the source file name suggested,
                        // and is reopened after each declined overwrite.
                        fc = fu.create(getLastTargetFolder(), sourceFileName);
                        fcButton = fc
                                .showDialog(callingUiComponent, "Save");

                        if (fcButton == JFileChooser.APPROVE_OPTION) {
                            intermediate = fc.getSelectedFile().getAbsolutePath();
                            // The download writes to the chosen path plus the intermediate suffix,
                            // but the clash check uses the path without it. Example: choosing
                            // "clip.mp4" gives the target "clip.mp4" + INTERMIDIATE_FILE_SUFFIX,
                            // checked as "clip.mp4".
                            target = intermediate + DMConfig.INTERMIDIATE_FILE_SUFFIX;
                            targetFile = new File(intermediate);

                            //
                            // persist the dialog's current folder
                            // to the listfile and set the target
                            // parameter for this download
                            //
                            if (targetFile.exists() == false) {
                                // The dialog's current directory is stored as the last target
                                // folder for the next chooser.
                                setLastTargetFolder(fc.getCurrentDirectory().getAbsolutePath());
                                downloadData.setTargetParameters(target);
                                targetSelected = true;
                            }
                            //
                            // the file exists. let the user decide
                            // about overwriting the same
                            //
                            else {
                                String textOverwrite = m_DMCodes.WarningMsgs[DMCodes.TARGET_FILE_ALREADY_EXIST];
                                textOverwrite = DMUtils.replaceStringTokens(textOverwrite,
                                        "%FILE%", intermediate);
                                // Message code 0 with explicit text; any answer other than YES
                                // reopens the chooser.
                                intResponse = messagesHandler
                                        .showMessage(
                                                DMCodes.TYPE_INFO,
                                                0,
                                                downloadData.getSource(),
                                                callingUiComponent,
                                                textOverwrite);

                                //
                                // the user clicks on the "yes" button
                                // overwrite the existing file and exit
                                //
                                if (intResponse == JOptionPane.YES_OPTION) {
                                    // The consent is recorded on the request, so
                                    // handleSingleDownloadEvent answers its own file-exists
                                    // warning with yes without asking again.
                                    downloadData.setCanBeOverWrittenFlag(true);
                                    downloadData.setTargetParameters(target);
                                    targetSelected = true;
                                }
                            }
                        } else {
                            // Cancel leaves the target null, so startDownload stops without
                            // creating anything.
                            targetSelected = true;
                        }
                    }
                } else {
                    // The frame takes the font chosen for the construction language before the
                    // dialog opens.
                    Frame f = JOptionPane
                            .getFrameForComponent(callingUiComponent);
                    f.setFont(m_font);
                    FileDialog fd = fu.create(getLastTargetFolder(), sourceFileName, f);
                    fd.show();

                    String folder = fd.getDirectory();
                    String file = fd.getFile();

                    // A cancelled FileDialog returns null for the directory or the file, which
                    // leaves the target unset.
                    if (folder != null && file != null) {
                        target = folder + file + DMConfig.INTERMIDIATE_FILE_SUFFIX;
                        setLastTargetFolder(folder);
                        downloadData.setTargetParameters(target);
                    }
                }
            } else if (downloadData.getTarget().equalsIgnoreCase(DMConfig.INPUT_AUTO_TARGET_FLAG)) {
                // Builds user home + ".DownloadManager" + separator + current millis + "-" + last
                // name part + suffix, so downloads of the same name started at different
                // milliseconds get different paths. Example: time 12345 and source name
                // "dir/a.zip" give ".DownloadManager/12345-a.zip" plus the suffix after the home
                // part.
                StringBuffer targetPath = new StringBuffer();
                Long creationTime = new Long(System.currentTimeMillis());

                targetPath.append(DMUtils.getUserHomeDirectory());
                targetPath.append(".DownloadManager");
                targetPath.append(File.separatorChar);
                targetPath.append(creationTime);
                targetPath.append("-");
                targetPath.append(lastPathComponent(sourceFileName));
                targetPath.append(DMConfig.INTERMIDIATE_FILE_SUFFIX);
                downloadData.setTargetParameters(targetPath.toString());
            }
        }
    }

    /*
     * Returns the part of the given name after its last '/' or '\'.
     */
    private static String lastPathComponent(String name) {
        if (name == null) {
            return null;
        }
        // Whichever separator comes last wins; with neither, idx is -1 and the whole name is
        // returned. Example: "a/b\c.txt" gives "c.txt", and "c.txt" stays "c.txt".
        int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(idx + 1);
    }

    /**
     * Pause the download in progress. When the user hit the pause button.
     */
    public void pauseDownload(String selectedUrl) {
        Log.info(this, "Pause " + selectedUrl);
        // Only a running download can be paused. Only the stop command is sent here; the
        // collections change when the worker reports SD_PAUSED.
        ActiveDownloadRequest adr = (ActiveDownloadRequest) activeDownloads
                .get(selectedUrl);
        if (adr != null && adr.getSingleDownload() != null)
            adr.getSingleDownload().stopDownload(DMCodes.PAUSE_COMMAND);

    }

    /**
     * Resumes a paused download. The download will be started.
     */
    public synchronized boolean resumeDownload(String selectedUrl) {
        // Starts as true, so an unknown URL reports success without doing anything.
        boolean started = true;

        Log.info(this, "Resume " + selectedUrl);
        ActiveDownloadRequest adr = (ActiveDownloadRequest) activeDownloads
                .get(selectedUrl);

        boolean isNewDownload = false;
        boolean isResume = true;
        DownloadRequestParams req = null;
        // The running entry is preferred; otherwise the request comes from incompleteDownloads,
        // such as one loaded from the list file.
        if (adr != null && adr.getSingleDownload() != null)
            req = adr.getSingleDownload().getRequest();
        else
            req = (DownloadRequestParams) incompleteDownloads.get(selectedUrl);

        if (req != null) {
            // A forced-last download waits for the rest of its chain; false tells the caller
            // nothing was resumed.
            if (req.isForceDownloadLast() && !req.arePrevDownloadsComplete()) {
                return false;
            }

            // This flag ends a pending retry countdown in restartAfterSleep early.
            if (adr != null && adr.getSingleDownload() != null)
                adr.getSingleDownload().setResumeRequestInitiated(true);

            // Replaces whatever stop command the request carries with GO_ON before a new worker is
            // built.
            req.setStopCommand(DMCodes.GO_ON_COMMAND);

            // A queued request never ran, so it starts as new rather than resumed and therefore
            // goes through the slot limit check.
            if (req.getDownloadStatus() == DMCodes.SD_QUEUED) {
                isNewDownload = true;
                isResume = false;
            }

            // Removing it first makes the start path decide again: it starts if a slot is free and
            // is queued again if not.
            queuedDownloads.remove(req);

            // No UI component is passed, so dialogs during this start have no parent window.
            started = startDownload(req, null, isNewDownload, isResume);

        }

        return started;
    }

    /**
     * Cancel the download in progress. If the user cancels a download this
     * method is called.
     */
    public void cancelDownload(String selectedUrl) {
        Log.info(this, "cancel " + selectedUrl);
        ActiveDownloadRequest adr = (ActiveDownloadRequest) activeDownloads
                .get(selectedUrl);

        if (adr != null && adr.getSingleDownload() != null) {
            DownloadRequestParams request = adr.getSingleDownload()
                    .getRequest();

            // A queued download that has received nothing is dropped from the list file and from
            // all four collections without telling the worker or the reporter.
            if (request.getDownloadStatus() == DMCodes.SD_QUEUED
                    && request.getDownloadedBytes() == 0) {
                // delete entry outright
                request.setIsDone(true);
                removeFileEntry(selectedUrl);
                cleanUpDownloadLists(request);
            } else if (request.getDownloadStatus() == DMCodes.SD_PAUSED) {
                // cancel the entry outright
                reportDownloadRemoved(selectedUrl);
                // Paused: the removal is reported, the entry leaves activeDownloads with a CANCEL
                // sent, and files plus the list line are deleted because the status is SD_PAUSED.
                remove(selectedUrl, true, false, true);
            } else {
                // Running: only the cancel command is sent; cleanup happens when the worker
                // reports SD_CANCELLED.
                adr.getSingleDownload().stopDownload(DMCodes.CANCEL_COMMAND);
            }
        } else {
            DownloadRequestParams incompleteRequest = (DownloadRequestParams) incompleteDownloads
                    .get(selectedUrl);
            // Without a running worker, only a paused incomplete download can be cancelled; other
            // incomplete statuses are left alone.
            if ((incompleteRequest != null)
                    && (incompleteRequest.getDownloadStatus() == DMCodes.SD_PAUSED)) {
                reportDownloadRemoved(selectedUrl);
                remove(selectedUrl, false, false, true);
            }
        }

    }

    /**
     * Remove the download from downloads list, optionally stopping it and
     * deleting its target files.
     */
    public void removeDownload(String selectedUrl, boolean removeTargetFile,
            boolean stopDownload) {
        // Never keeps an incomplete entry, and the removal is reported even for an unknown URL.
        remove(selectedUrl, stopDownload, false, removeTargetFile);
        reportDownloadRemoved(selectedUrl);
    }

    /**
     * The method for informing the state reporter that a removal has occurred
     * 
     * @param selectedUrl
     */
    private void reportDownloadRemoved(String selectedUrl) {
        try {
            // Carries only the URL; a reporter failure is logged and ignored.
            DLMStateReport report = new DLMStateReport(StateReport.DLM_DOWNLOAD_CANCEL);
            report.setSelectedURL(selectedUrl);
            reporter.handleReport(report);
        } catch (DMException e) {
            Log.info(this, "Removal report failed: " + e);
        }
    }

    /**
     * Reports the removal of the current download either by pause or cancel
     * 
     * @param req
     */
    private void reportRemovingDownload(DownloadRequestParams req) {
        try {
            // Sends the progress figures at the moment of removal with the request's state-report
            // id; a reporter failure is logged and ignored.
            DLMStateReport report = new DLMStateReport(StateReport.DLM_DOWNLOAD_CANCEL_PARAMS);
            report.setSource(req.getSource());
            report.setCurrentByte(req.getCurrentByte());
            report.setElapsedTime(req.getElapsedTime());
            report.setReceivedBytes(req.getDownloadedBytes());
            report.setTotalBytes(String.valueOf(req.getSourceFileSize()));
            report.setTotalNumberOfErrors(req.getNumberOfErrors());
            report.setUniqueID(req.getStateReportUniqueID());
            reporter.handleReport(report);
        } catch (DMException e) {
            Log.info(this, "Removal cancel params report failed: " + e);
        }
    }

    /**
     * Launch a download.
     */
    public void launchDownload(String selectedUrl) {
        Log.info(this, "Launch " + selectedUrl);
        // Only completed downloads can be launched; the final file is opened with the lowercased
        // user agent passed to DMUtils.launchFile.
        DownloadRequestParams request = (DownloadRequestParams) completeDownloads
                .get(selectedUrl);
        if (request != null)
            DMUtils.launchFile(request.getTargetView(), request.getUserAgent()
                    .toLowerCase());
    }

    /**
     * Sets whether the download is launched when it is done.
     */
    public void setLaunchWhenDone(String selectedUrl, boolean isLaunchWhenDone) {
        // Looks in activeDownloads, then incompleteDownloads; completed downloads and unknown URLs
        // are ignored.
        ActiveDownloadRequest adr = (ActiveDownloadRequest) activeDownloads
                .get(selectedUrl);
        DownloadRequestParams req = null;
        if (adr != null && adr.getSingleDownload() != null)
            req = adr.getSingleDownload().getRequest();
        else
            req = (DownloadRequestParams) incompleteDownloads.get(selectedUrl);

        if (req != null)
            req.setLaunchWhenDone(isLaunchWhenDone);
    }

    /**
     * Sets the close-when-done value of the download.
     */
    public void setCloseWhenDone(String selectedUrl, String closeWhenDone) {
        // Same lookup order as setLaunchWhenDone; the value is stored as given.
        ActiveDownloadRequest adr = (ActiveDownloadRequest) activeDownloads
                .get(selectedUrl);
        DownloadRequestParams req = null;
        if (adr != null && adr.getSingleDownload() != null)
            req = adr.getSingleDownload().getRequest();
        else
            req = (DownloadRequestParams) incompleteDownloads.get(selectedUrl);

        if (req != null)
            req.setCloseWhenDone(closeWhenDone);
    }

    public void addDownloadEventListener(String url,
            ISingleDownloadEventListener listener) {
        // A null url registers for every download; adding the same pair twice makes it receive
        // each event twice.
        allEventListeners.add(new RegisteredEventListener(url, listener));
    }

    /**
     * @param listener
     */
    public synchronized void removeDownloadEventListener(
            ISingleDownloadEventListener listener) {
        //
        // remove the LISTENERS
        //
        Iterator it = new ArrayList(allEventListeners).iterator();
        // Identity comparison removes every registration of this listener object, whatever URL it
        // was added with.
        while (it.hasNext()) {
            RegisteredEventListener entry = (RegisteredEventListener) it.next();
            if (entry.sameListener(listener)) {
                allEventListeners.remove(entry);
            }
        }

        //
        //Step through the ACTIVE DOWNLOADS and KILL those
        //which have no corresponding listeners
        //
        Iterator downloadKeys = new ArrayList(activeDownloads.keySet()).iterator();
        // Each active download is checked against the remaining registrations by exact URL, with
        // the query not ignored; a null-URL registration keeps every download alive.
        while (downloadKeys.hasNext()) {
            String url = (String) downloadKeys.next();
            boolean hasListener = false;

            Iterator listeners = new ArrayList(allEventListeners).iterator();
            while (listeners.hasNext() && !hasListener) {
                RegisteredEventListener entry = (RegisteredEventListener) listeners
                        .next();
                if (entry.sameUrl(url, false)) {
                    hasListener = true;
                }
            } //ENDOF - scan corresponding listeners

            if (!hasListener) {
                ActiveDownloadRequest adr = (ActiveDownloadRequest) activeDownloads
                        .get(url);

                if (adr != null) {
                    // The request is read before remove() so its status can still be polled after
                    // the entry is gone.
                    DownloadRequestParams req = adr.getSingleDownload().getRequest();

                    Log.info(this, "No more listeners for " + url + ". About to stop it.");

                    //
                    // remove from active
                    // downloads. Mark as paused
                    // 
                    remove(url, true, true, false);

                    //
                    // give it so many
                    // seconds to wind down
                    // since it is a
                    // independent task
                    //
                    for (int i = 0; i < 40; i++) {
                        // Waits up to 40 × 500 ms = 20 seconds while the worker is still stopping
                        // or transferring; any other status ends the wait. The method is
                        // synchronized, so other synchronized calls on the manager wait as well.
                        int status = req.getDownloadStatus();

                        if (status == DMCodes.SD_STOPPING
                                || status == DMCodes.SD_CONNECTING
                                || status == DMCodes.SD_CONNECTED
                                || status == DMCodes.SD_WORKING) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException ignore) {
                                // ignore
                            }
                        } else {
                            break;
                        }
                    }
                } //ENDOF - adr != null
                Log.info(this, "No more listeners for " + url + ". Stop complete.");
            }
        } //ENDOF - scan active downloads

    }

    // Methods for read only access to the download list
    public List getActiveDownloads() {
        // Snapshot of the requests behind activeDownloads, including paused and queued ones;
        // changing the returned list does not change the manager's collections.
        Iterator it = new ArrayList(activeDownloads.values()).iterator();
        ArrayList res = new ArrayList(activeDownloads.size());

        while (it.hasNext()) {
            ActiveDownloadRequest adr = (ActiveDownloadRequest) it.next();
            res.add(adr.getSingleDownload().getRequest());
        }
        return res;
    }

    public void removeQueuedDownload(String url) {
        // Looks in the active, incomplete and complete collections; a forced-last request still
        // waiting for its chain stays in the queue.
        DownloadRequestParams downloadData = getDownload(url);
        if ((downloadData != null)
                && (!downloadData.isForceDownloadLast() || downloadData
                        .arePrevDownloadsComplete())) {
            queuedDownloads.remove(downloadData);
        }
    }

    private void cleanupIncompleteDownloads() {
        // Each incomplete entry's target is opened through DownloadFile to read how many bytes are
        // already on disk.
        Iterator it = new ArrayList(incompleteDownloads.values()).iterator();

        while (it.hasNext()) {
            DownloadRequestParams drp = (DownloadRequestParams) it.next();
            try {
                // Zeroed first, so a request whose file cannot be read shows 0 bytes.
                drp.setDownloadedBytes(0);
                DownloadFile partiallyDownloadedFile = new DownloadFile(
                        drp.getTarget(), drp);
                partiallyDownloadedFile
                        .setDownloadListFile(downloadListFile);
                partiallyDownloadedFile.locateTargetFile(drp
                        .getSourceFileSize());
                long done = partiallyDownloadedFile.getDownloadInfo()
                        .getPreviusllyDownloadedBytes();
                drp.setDownloadedBytes(done);
                partiallyDownloadedFile.close();

            } catch (DMException e) {
                // This warning means the target is already complete, so the entry is dropped; any
                // other error keeps the entry with 0 bytes.
                if (e.getExcpetionCode() == DMCodes.TARGET_FILE_ALREADY_EXIST
                        && e.getExcpetionSevirity() == DMCodes.TYPE_WARNING) {
                    Log.info(this, "Incomplete download file has finished."
                            + drp.getSource());

                    incompleteDownloads.remove(drp.getSource());
                } else {
                    Log.info(this, "Incomplete download file disappeared."
                            + drp.getSource());
                }
            }
        }
    }

    public List getIncompleteListModeDownloads() {
        // Single-view downloads are left out; running ones come first, then the refreshed
        // incomplete entries.
        ArrayList res = new ArrayList(activeDownloads.size()
                + incompleteDownloads.size());

        Iterator it = new ArrayList(activeDownloads.values()).iterator();
        while (it.hasNext()) {
            ActiveDownloadRequest adr = (ActiveDownloadRequest) it.next();

            if (!adr.getSingleDownload().getRequest().isSingleView()) {
                res.add(adr.getSingleDownload().getRequest());
            }
        }
        // Refreshing here means callers see current byte counts and no files that have already
        // finished.
        cleanupIncompleteDownloads();

        it = new ArrayList(incompleteDownloads.values()).iterator();
        while (it.hasNext()) {
            DownloadRequestParams drp = (DownloadRequestParams) it.next();
            if (!drp.isSingleView()) {
                res.add(drp);
            }
        }

        return res;
    }

    public List getCompleteListModeDownloads() {
        // Finished downloads from this run, with single-view ones left out.
        ArrayList res = new ArrayList(completeDownloads.size());

        Iterator it = new ArrayList(completeDownloads.values()).iterator();
        while (it.hasNext()) {
            DownloadRequestParams drp = (DownloadRequestParams) it.next();
            if (!drp.isSingleView()) {
                res.add(drp);
            }
        }

        return res;
    }

    public List getAllListModeDownloads() {

        // Incomplete entries, running ones included, come first, and completed ones are appended.
        List res = getIncompleteListModeDownloads();

        Iterator it = new ArrayList(completeDownloads.values()).iterator();
        while (it.hasNext()) {
            DownloadRequestParams drp = (DownloadRequestParams) it.next();
            if (!drp.isSingleView()) {
                res.add(drp);
            }
        }

        return res;
    }

    /**
     * @param selectedUrl
     */
    public DownloadRequestParams getDownload(String selectedUrl) {
        // Search order is active, then incomplete, then complete; the first hit is returned, or
        // null if none.
        DownloadRequestParams res = null;
        ActiveDownloadRequest adr = (ActiveDownloadRequest) activeDownloads
                .get(selectedUrl);
        if (adr != null) {
            res = adr.getSingleDownload().getRequest();
        }
        if (res == null) {
            res = (DownloadRequestParams) incompleteDownloads
                    .get(selectedUrl);
        }
        if (res == null) {
            res = (DownloadRequestParams) completeDownloads
                    .get(selectedUrl);
        }
        return res;
    }

    public void restartAfterSleep(final SingleDownloadEvent event, final long maxSeconds, final boolean alterTimer)
            throws DMException {
        // Blocks the calling thread for the countdown. Once per second it updates the remaining
        // seconds and redelivers the same event to the URL's listeners, then it resumes, cancels
        // or leaves the request alone.
        Log.info(DownloadListManager.class, "Restarting after " + maxSeconds + " seconds");
        final DownloadRequestParams downloadRequestParams = event.getDownloadRequest();
        ActiveDownloadRequest adr = (ActiveDownloadRequest) activeDownloads.get(downloadRequestParams.getSource());
        final SingleDownload singleDownload = adr.getSingleDownload();

        long seconds;

        downloadRequestParams.setDownloadStatus(DMCodes.SD_RETRY_AFTER);
        if (alterTimer) {
            // Exponential backoff capped at maxSeconds, with the exponent returned by
            // tryRetryIncrement(). Example: 3 gives 8 seconds, and 10 gives 1024, cut to
            // maxSeconds if that is smaller.
            seconds = (long) Math.min(maxSeconds, Math.pow(2, downloadRequestParams.tryRetryIncrement()));
        } else {
            // else keep the given number of seconds
            seconds = maxSeconds;
        }

        // Cleared before counting, so only a resume request made during this countdown stops it
        // early.
        singleDownload.setResumeRequestInitiated(false);

        try {
            for (long i = seconds; i > 0; --i) {
                // Checked before each second's sleep: a resume request or a cancel command stops
                // the countdown.
                if (singleDownload.isResumeRequestInitiated() ||
                        DMCodes.CANCEL_COMMAND == (downloadRequestParams.getStopCommand())) {
                    break;
                }
                downloadRequestParams.setRemainingSecondsForRetry((int) i);
                SingleDownload.sleep(1000);
                delegateEventToListeners(event);
            }
        } catch (InterruptedException ex1) {
            // Interruption is wrapped as a BLOCKS_TABLE_ERROR DMException and passed to the
            // caller.
            ex1.printStackTrace();
            throw new DMException(DMCodes.BLOCKS_TABLE_ERROR,ex1);
        }

        if (DMCodes.CANCEL_COMMAND == downloadRequestParams.getStopCommand()) {
            // deliver the cancellation once, to the first matching listener
            downloadRequestParams.setIsDone(true);
            // The request is marked done and cancelled before remove(), so remove sees
            // SD_CANCELLED and deletes the files and the list line.
            downloadRequestParams.setDownloadStatus(DMCodes.SD_CANCELLED);
            remove(downloadRequestParams.getSource(), true, false, true);
            SingleDownloadEvent cancelledEvent = new SingleDownloadEvent(event.getId(), downloadRequestParams, DMCodes.SD_CANCELLED);
            Iterator it = new ArrayList(allEventListeners).iterator();
            while (it.hasNext()) {
                RegisteredEventListener entry = (RegisteredEventListener) it.next();
                if (entry.sameUrl(downloadRequestParams.getSource(), downloadRequestParams.isDisregardQuery())) {
                    entry.getListener().handleSingleDownloadEvent(cancelledEvent);
                    it.remove();
                    break;
                }
            }
        } else if (singleDownload.isResumeRequestInitiated()) {
            // resumeDownload has already started it, so only the countdown display is cleared.
            downloadRequestParams.setRemainingSecondsForRetry(0);
        } else {
            Log.info(DownloadListManager.class, "Restarting after sleep of " + seconds + " seconds for " + downloadRequestParams.getSource());
            // The countdown ran out, so the download resumes through the normal path, which
            // applies the forced-last check again.
            resumeDownload(downloadRequestParams.getSource());
        }
    }

    /**
     * Handles an event of a single download.
     * 
     * @param event
     *            the singleDownloadEvent.
     */
    public void handleSingleDownloadEvent(final SingleDownloadEvent event)
            throws DMException {
        // Runs for each event a SingleDownload worker sends. It updates status and persistence and
        // forwards the event to URL listeners. It then either retries after a sleep or settles the
        // request through dialogs, restarts or moves between collections.
        Log.info(this, "SingleDownloadEvent: " + event);

        int eventType = event.getEventType();
        DownloadRequestParams req = event.getDownloadRequest();
        // The event type doubles as the request's new status.
        req.setDownloadStatus(event.getEventType());
        MessagesHandler messagesHandler = new MessagesHandler(req.getLanguage());
        Component component = null;
        ActiveDownloadRequest adr = (ActiveDownloadRequest) activeDownloads
                .get(req.getSource());
        if (adr != null) {
            component = adr.getComponent();
            // The manager's shared codes are replaced by this download's codes, so later messages
            // use its language.
            m_DMCodes = adr.getSingleDownload().getDmCodes();
        }

        // Terminal events remove the list-file line and, if anything waits, start the next queued
        // download; a failure to remove the line propagates as DMException.
        if (eventType == DMCodes.SD_COMPLETED_OK || eventType == DMCodes.SD_FATAL || eventType == DMCodes.SD_CANCELLED) {
            // The ListFile must be consisted.
            if (eventType == DMCodes.SD_CANCELLED) {
                req.setStopCommand(DMCodes.CANCEL_COMMAND);
            }
            downloadListFile.removeDownloadLine(req.getSource());
            if (queuedDownloads.size() > 0) {

                // A finished bundle member is detached from its chain before the next download
                // starts.
                if (req.isBundleEnabled()) {
                    req.resetBundlePointers();
                }
                DownloadRequestParams newDownload = getNextQueuedDownload();
                if (newDownload != null) {
                	// isResume true skips the slot limit, so the freed slot goes straight to the
                	// next queued download.
                	startDownload(newDownload, null, true, true);
                }
            }

        } else if (eventType == DMCodes.SD_CONNECTED || eventType == DMCodes.SD_PAUSED || eventType == DMCodes.SD_FAILED) {
            // Non-terminal checkpoints rewrite the list file; a successful connection also resets
            // the retry counter that restartAfterSleep uses.
            downloadListFile.updateFileContent();
            if (eventType == DMCodes.SD_CONNECTED)
                req.resetRetryAttemps();
        }

        if (eventType == DMCodes.SD_INITIALIZE) {
            // The activation file created on SD_INITIALIZE pairs with its removal on terminal
            // events below.
            DMUtils.createActivationFile(req.getRecoveryUrl(), req.getTargetFileName(), req.isSingleView(), req.getTarget(),
                    m_DMCodes);
            req.setUseDesktopIcon("true");
        } else if (eventType == DMCodes.SD_COMPLETED_OK || eventType == DMCodes.SD_FATAL || eventType == DMCodes.SD_CANCELLED) {
            removeActivationFile(req);
        }

        {
            // Listeners receive the event before any dialog or restart; an exception from a
            // listener ends this method there.
            Iterator it = new ArrayList(allEventListeners).iterator();
            while (it.hasNext()) {
                RegisteredEventListener entry = (RegisteredEventListener) it.next();
                if (entry.sameUrl(req.getSource(), req.isDisregardQuery())) {
                    entry.getListener().handleSingleDownloadEvent(event);
                }
            }
        }

        // Without an exception the code defaults to BLOCKS_TABLE_ERROR, one of the codes the
        // restart branches below test.
        int errorCode = event.getException() == null ? DMCodes.BLOCKS_TABLE_ERROR : event
                .getException().getExcpetionCode();
        int errorType = DMCodes.TYPE_ERROR;
        int dialogResponse = JOptionPane.NO_OPTION;
        String textOverwrite = null;
        boolean showMessageText = true;
        boolean eventSameFileOnTwoDownloads = false;
        boolean eventFileExists = false;

        DMException dmException = event.getException();
        int exceptionCode = -1;
        if (dmException != null) {
            exceptionCode = dmException.getExcpetionCode();
        }
        // Recoverable errors: retry the download after sleeping
        if (dmException != null
                && dmException.getExcpetionSevirity() == DMCodes.TYPE_ERROR
                && (exceptionCode == DMCodes.DOWNLOAD_BAD_NETWORK || exceptionCode == DMCodes.DOWNLOAD_EOF_ERROR
                || exceptionCode == DMCodes.DOWNLOAD_CONN_ERROR || exceptionCode == DMCodes.DOWNLOAD_SERVER_TOO_BUSY)) {
            event.getDownloadRequest().setDownloadStatus(DMCodes.SD_RETRY_AFTER);
            // default for recovery is 3 minutes
            long secondsToSleep = DMCodes.MAX_SECONDS;
            boolean alterTimer = true;
            if (exceptionCode == DMCodes.DOWNLOAD_SERVER_TOO_BUSY) {
                String seconds = dmException.getStateReportingMsg();
                // The seconds are read from the state-reporting message after the first ':' plus
                // one more character. Example: "wait: 30" gives 30. With no colon, indexOf gives
                // -1 and the text from index 1 is parsed; non-numeric text makes Long.parseLong
                // throw NumberFormatException.
                int thePos = seconds.indexOf(":") + 2;
                seconds = seconds.substring(thePos);
                secondsToSleep = Long.parseLong(seconds);
                // ensure that timer stays at this precise value
                alterTimer = false;
            }
            Log.info(DownloadListManager.class, "Sleeping ");
            // The sleep runs on the thread that delivered this event, and the return skips every
            // dialog and restart below.
            restartAfterSleep(event, secondsToSleep, alterTimer);
            return;
        }

        if (dmException != null
                && dmException.getExcpetionSevirity() == DMCodes.TYPE_WARNING
                && exceptionCode == DMCodes.TARGET_FILE_ALREADY_EXIST) {
            // Another download writing the same final file, whether active or paused, forces a new
            // target instead of an overwrite.
            boolean twoDownloadsToSameFile = false;
            Iterator it = getActiveDownloads().iterator();

            // check if there are other downloads to same file
            DownloadRequestParams drp = null;
            while (it.hasNext()) {
                drp = (DownloadRequestParams) it.next();
                if (!drp.getSource().equals(req.getSource())
                        && drp.getTargetView().equals(req.getTargetView())) {
                    twoDownloadsToSameFile = true;
                    break;
                }
            }

            //Make sure there are no incomplete downloads to the same file
            it = getIncompleteListModeDownloads().iterator();
            while (it.hasNext()) {
                drp = (DownloadRequestParams) it.next();

                // Running requests are also in this list, but only paused ones count here.
                if (drp.getDownloadStatus() == DMCodes.SD_PAUSED
                        && !drp.getSource().equals(req.getSource())
                        && drp.getTargetView().equals(req.getTargetView())) {
                    twoDownloadsToSameFile = true;
                    break;
                }
            }

            if (twoDownloadsToSameFile) {
                String msg = m_DMCodes.WarningMsgs[DMCodes.TARGET_FILE_ALREADY_INUSE];
                messagesHandler.showInfoMessage(msg, JOptionPane.DEFAULT_OPTION,
                    JOptionPane.INFORMATION_MESSAGE, component);
                showMessageText = false;
                eventSameFileOnTwoDownloads = true;
            } else {

                textOverwrite = m_DMCodes.WarningMsgs[DMCodes.TARGET_FILE_ALREADY_EXIST];
                textOverwrite = DMUtils.replaceStringTokens(textOverwrite,
                        "%FILE%", req.getTargetView());
                eventFileExists = true;

                // Consent given earlier in selectTarget answers the overwrite question with yes
                // and suppresses the dialog.
                if (req.canBeOverWritten()) {
                    showMessageText = false;
                    dialogResponse = JOptionPane.YES_OPTION;
                }
            }
        }

        // Busy-waits in 10 ms steps, with no time limit, until the worker marks the request done,
        // and only then asks whether to launch.
        if (eventType == DMCodes.SD_COMPLETED_OK && req.isLaunchWhenDone()) {
            while (!req.isDone()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            StringBuffer warningMessage = new StringBuffer(
                    m_DMCodes.DM_TT_LAUNCH);
            warningMessage.append(" : ");
            warningMessage.append(req.getSourceFileName());

            int response = messagesHandler.showMessage(
                    DMCodes.TYPE_WARNING,
                    DMCodes.LAUNCH_WHEN_DONE_WARNING, req.getSource(),
                    component, warningMessage.toString());

            // Any answer other than YES turns launch-when-done off for this request.
            if (response != JOptionPane.YES_OPTION) {
                req.setLaunchWhenDone(false);
            }

            // Single-view requests get the same event object delivered again, now with the
            // request's status set to SD_LAUNCH_WARNING_COMPLETED.
            if (req.isSingleView()) {
                req.setDownloadStatus(DMCodes.SD_LAUNCH_WARNING_COMPLETED);
                delegateEventToListeners(event);
            }

            showMessageText = false;
        }

        // Dialogs appear only for SD_FAILED (and only with an exception) and for SD_FATAL;
        // textOverwrite, when set, is passed as the message text.
        if (showMessageText) {
            if (eventType == DMCodes.SD_FAILED) {
                if (event.getException() != null) {
                    errorCode = event.getException().getExcpetionCode();
                    errorType = event.getException().getExcpetionSevirity();

                    dialogResponse = messagesHandler.showMessage(errorType,
                            errorCode, req.getSource(), component, textOverwrite);
                }
            } else if (eventType == DMCodes.SD_FATAL) {
                // Fatal events default to TYPE_FATAL, but an attached exception's own severity
                // replaces it.
                errorType = DMCodes.TYPE_FATAL;
                if (event.getException() != null) {
                    errorCode = event.getException().getExcpetionCode();
                    errorType = event.getException().getExcpetionSevirity();
                }
                dialogResponse = messagesHandler.showMessage(errorType,
                        errorCode, req.getSource(), component, textOverwrite);

            }
        }

        // The first matching branch wins. For a file-exists warning with no dialog shown,
        // dialogResponse stays NO unless overwrite was pre-approved, which leads to a new-target
        // restart.
        if (eventFileExists) {

            if (dialogResponse == JOptionPane.YES_OPTION) {
                restartWithSameTarget(req.getSource());
            } else { // If the user clicks on no ask for a different file name
                // and restart

                restartWithNewTarget(req.getSource());
            }
        } else if (eventSameFileOnTwoDownloads) {
            restartWithNewTarget(req.getSource());
        } else if (dialogResponse == JOptionPane.YES_OPTION
                && errorType == DMCodes.TYPE_ERROR
                && (errorCode == DMCodes.MD5_MISMATCH_RESUME || errorCode == DMCodes.FILESIZE_MISMATCH || errorCode == DMCodes.LMT_MISMATCH)) {
            // For these mismatch codes, the user's YES deletes the existing files and restarts
            // into the same path.
            restartWithSameTarget(req.getSource());
        } else if (dialogResponse == JOptionPane.YES_OPTION
                && errorType == DMCodes.TYPE_ERROR
                && (errorCode == DMCodes.DOWNLOAD_CONN_ERROR
                        || errorCode == DMCodes.DOWNLOAD_BAD_NETWORK || errorCode == DMCodes.DOWNLOAD_EOF_ERROR)) {
            // Network errors answered with YES restart without deleting files, with isNewDownload
            // false.
            startDownload(req, adr.getComponent(), false);
        } else if (dialogResponse == JOptionPane.YES_OPTION
                && errorType == DMCodes.TYPE_FATAL
                && (errorCode == DMCodes.MD5_MISMATCH || errorCode == DMCodes.FINAL_FILESIZE_MISMATCH)) {
            // SD_RESTARTING is set first so that restartWithSameTarget carries it over to the new
            // request.
            req.setDownloadStatus(DMCodes.SD_RESTARTING);
            restartWithSameTarget(req.getSource());
        } else if (dialogResponse == JOptionPane.YES_OPTION
                && errorType == DMCodes.TYPE_ERROR
                && errorCode == DMCodes.DOWNLOAD_FILE_CORRUPTED) {
            restartWithSameTarget(req.getSource());
        } else if (dialogResponse == JOptionPane.YES_OPTION
                && errorType == DMCodes.TYPE_ERROR
                && errorCode == DMCodes.BLOCKS_TABLE_ERROR) {
            restartWithSameTarget(req.getSource());
        } else if (errorType == DMCodes.TYPE_ERROR
                && (errorCode == DMCodes.DOWNLOAD_INVALID_TARGET || errorCode == DMCodes.DOWNLOAD_DISK_FULL)) {
            // An invalid target or a full disk always asks for a new location, without waiting for
            // YES.
            restartWithNewTarget(req.getSource());
        } else if (eventType == DMCodes.SD_CANCELLED || eventType == DMCodes.SD_FATAL) {
            // Cancelled or fatal without a restart: the files and list line go, and single-view
            // requests have their target files removed once more.
            remove(req.getSource(), false, false, true);
            if (req.isSingleView()) {
                removeTargetFiles(req, null);
            }
        } else if (eventType == DMCodes.SD_PAUSED || eventType == DMCodes.SD_FAILED) {
            // Paused or failed: the request keeps its incompleteDownloads entry, and because
            // stopDownload is false its activeDownloads entry stays too, where resume finds it.
            remove(req.getSource(), false, true, false);
        } else if (eventType == DMCodes.SD_COMPLETED_OK) {
            Log.info(this,
                    "About to remove completed: " + req.getSource());
            // Clears the incomplete and complete maps first; the request then moves from active to
            // complete with its byte count set to the full size.
            remove(req.getSource(), false, false, false);
            req.setDownloadedBytes(req.getSourceFileSize());
            activeDownloads.remove(req.getSource());
            completeDownloads.put(req.getSource(), req);
        }
    }

    private void initListFile(String language) {
        try {
            // On failure the field stays null, the user sees the error in the given language or
            // English, and construction continues.
            downloadListFile = new DownloadListFile();
        } catch (DMException dme) {
            MessagesHandler messagesHandler;
            if (language != null) {
                messagesHandler = new MessagesHandler(language);
            } else {
                messagesHandler = new MessagesHandler("en");
            }

            messagesHandler.showMessage(dme.getExcpetionSevirity(), dme
                    .getExcpetionCode(), null, null);
            Log.info(this, "Exception while setting up list file: " + dme);
        }
    }

    private void removeActivationFile(DownloadRequestParams req) {
        // List-mode downloads share one activation file. If another listed download remains, the
        // file is rewritten to point at it, and only when none remains is it deleted. Single-view
        // downloads delete their own file.
        if (!req.isSingleView()) {
            // This call also refreshes incomplete entries through cleanupIncompleteDownloads.
            List listDownloads = getIncompleteListModeDownloads();

            DownloadRequestParams listreq;
            Iterator it = listDownloads.iterator();
            boolean foundActiveDownload = false;

            while (it.hasNext()) {
                listreq = (DownloadRequestParams) (it.next());
                if (!req.getSource().equals(listreq.getSource())) {
                    Log.info(this, "Updating Activation file");
                    DMUtils.createActivationFile(listreq.getRecoveryUrl(),
                            listreq.getTargetFileName(), false, listreq
                                    .getTarget(), m_DMCodes);
                    req.setUseDesktopIcon("true");
                    foundActiveDownload = true;
                    break;
                } else {
                    // Entries with the same source as the removed request are passed over; if all
                    // are, the file is deleted below.
                    req.setUseDesktopIcon("false");
                }

            }

            if (!foundActiveDownload) {
                Log.info(this, "Removing Activation file");
                DMUtils.deleteActivationFile(req.getTargetFileName(), false,
                        null, m_DMCodes);
                req.setUseDesktopIcon("false");
            }
        } else {
            Log.info(this, "Removing Activation file");
            DMUtils.deleteActivationFile(req.getTargetFileName(), true, req
                    .getTarget(), m_DMCodes);
            req.setUseDesktopIcon("false");
        }
    }

    public void setLastTargetFolder(String lastTargetFolder) {
        // The folder is kept by the list file, so every chooser and the automatic bundle folder
        // path share it.
        downloadListFile.setLastTargetFolder(lastTargetFolder);
    }

    public String getLastTargetFolder() {
        return downloadListFile.getLastTargetFolder();
    }

    // Inner classes used as data holders
    class ActiveDownloadRequest {
        /**
         * Worker for this download; its getRequest() supplies the request object that most manager
         * methods read and update.
         */
        private SingleDownload singleDownload;

        /**
         * Parent for dialogs about this download; null when the download was started by resume or
         * from the queue.
         */
        private Component initiatingUiComponent;

        public ActiveDownloadRequest(SingleDownload sd, Component component) {
            singleDownload = sd;
            initiatingUiComponent = component;
        }

        public SingleDownload getSingleDownload() {
            return singleDownload;
        }

        public Component getComponent() {
            return initiatingUiComponent;
        }
    }

    class RegisteredEventListener {
        /**
         * Null matches every URL in sameUrl.
         */
        String url;

        ISingleDownloadEventListener listener;

        RegisteredEventListener(String url, ISingleDownloadEventListener listener) {
            this.url = url;
            this.listener = listener;
        }

        private boolean sameListener(ISingleDownloadEventListener listener) {
            // Identity, not equals, decides a match.
            if (this.listener == listener) {
                return true;
            }
            return false;
        }

        private boolean sameUrl(String url, boolean disregardQuery) {
            // Ignore query string

            boolean bRet = this.url == null || this.url.equals(url);
            // Example: registered "a.zip?x=1" and event "a.zip?x=2" with disregardQuery: the event
            // URL is cut to "a.zip", which the registered URL contains. An event URL with no '?',
            // or one starting with '?', only matches exactly.
            if (!bRet && disregardQuery) {
                int idxEndOfUrl = url.indexOf('?', 0);
                if (idxEndOfUrl > 0) {
                    String downloadUrl = url.substring(0, idxEndOfUrl);
                    bRet = this.url.indexOf(downloadUrl) != -1;
                }
            }

            return bRet;
        }

        private ISingleDownloadEventListener getListener() {
            return listener;
        }
    }

    private void delegateEventToListeners(SingleDownloadEvent downloadEvent) {
        Iterator it = new ArrayList(allEventListeners).iterator();
        while (it.hasNext()) {
            RegisteredEventListener entry = (RegisteredEventListener) it.next();
            if (entry.sameUrl(downloadEvent.getDownloadRequest().getSource(), downloadEvent.getDownloadRequest()
                    .isDisregardQuery())) {
                try {
                    // A listener's DMException is logged, and the remaining listeners still
                    // receive the event.
                    entry.getListener().handleSingleDownloadEvent(downloadEvent);
                } catch (DMException e) {
                    Log.info(this, e.getMessage());
                }
            }
        }

    }

    public boolean isDownloadLimitReached() {
        // Counts lines in the list file, not in-memory entries; reaching the limit exactly counts
        // as reached.
        if ((downloadListFile.getDownloadListCount()) >= DMConfig.MAX_DOWNLOADS_LIMIT)
            return true;

        return false;
    }

    private void cleanUpDownloadLists(DownloadRequestParams request) {

        if (request != null) {
            // Drops the request from every collection without stopping a worker or touching files.
            queuedDownloads.remove(request);
            activeDownloads.remove(request.getSource());
            completeDownloads.remove(request.getSource());
            incompleteDownloads.remove(request.getSource());
        }

    }

    private synchronized DownloadRequestParams getNextQueuedDownload() {
        DownloadRequestParams newDownload = null;

        int i = 0;
        // Picks the first queued request that is not a forced-last download still waiting for its
        // chain; held-back entries are skipped, not moved. Example: [A held back, B] returns B,
        // and [A held back] leaves i equal to the size and returns null.
        for (i = 0; i < queuedDownloads.size(); i++) {
            newDownload = (DownloadRequestParams)queuedDownloads.get(i);
            if (newDownload.isForceDownloadLast() && !newDownload.arePrevDownloadsComplete()) {
                continue;
            }

            if (i == queuedDownloads.size() - 1
                    && newDownload.isForceDownloadLast()
                    && newDownload.arePrevDownloadsComplete()) {
                break;
            }

            break;
        }

        // i below the size means the loop stopped on a usable entry; otherwise the last entry
        // examined is discarded.
        if (i < queuedDownloads.size()) {
            queuedDownloads.remove(newDownload);
        } else {
            newDownload = null;
        }

        if (newDownload != null) {
            // Its stop command is reset to GO_ON before it is handed to startDownload.
            newDownload.setStopCommand(DMCodes.GO_ON_COMMAND);
            queuedDownloads.remove(newDownload);
        }

        return newDownload;
    }

    /*
     * Copy the sources of sourceParam to each of its bundled downloads (where
     * there are bundled downloads)
     */
    public void updateDownloadSource(DownloadRequestParams destParam,
            DownloadRequestParams sourceParam) {
        // For bundles, each source member is paired with the first destination member whose URL
        // without query string is equal, and that destination takes the source's full URL;
        // unmatched members are left alone.
        if (destParam.isBundleEnabled()) {
            DownloadRequestParams destTemp = destParam;
            DownloadRequestParams sourceTemp = sourceParam;

            /* Rewind respective parameter lists to beginning */
            while (destTemp.getPrev() != null) {
                // Both chains are rewound to their heads, so the member the caller passed does not
                // limit the matching.
                destTemp = destTemp.getPrev();
            }

            while (sourceTemp.getPrev() != null) {
                sourceTemp = sourceTemp.getPrev();
            }

            /* Iterate through source list */
            DownloadRequestParams source = sourceTemp;

            while (source != null) {
                /* Start at head of destination list, one user clicked on */
                DownloadRequestParams temp = destTemp;
                DownloadRequestParams incomplete = null;

                while (temp != null) {
                    /*
                     * To match a source-destination pair, the URLs must match
                     * minus their trailing QueryStrings (if any)
                     */
                    if (!DMUtils.getURLWithoutQueryString(source.getSource())
                            .equals(
                                    DMUtils.getURLWithoutQueryString(temp
                                            .getSource()))) {
                        temp = temp.getNext();
                    } else {
                        /* Delete and recreate incomplete download record */
                        incomplete = (DownloadRequestParams) incompleteDownloads
                                .get(temp.getSource());

                        // An incomplete entry under the old URL is rekeyed to the new one;
                        // activeDownloads is not changed.
                        if (incomplete != null) {
                            incompleteDownloads.remove(temp.getSource());

                            incomplete.setSource(source.getSource());
                            incompleteDownloads.put(incomplete.getSource(),
                                    incomplete);
                        }

                        /* Copy source */
                        temp.setSource(source.getSource());

                        // Only the first matching destination member is updated for each source
                        // member.
                        break;
                    }

                }

                source = source.getNext();

            }

        } else {
            /* Write out revised source URL */
            destParam.setSource(sourceParam.getSource());
        }
    }
}
