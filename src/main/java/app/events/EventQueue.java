/*
 * Keeps a persistent queue of tracking requests and sends them one at a time. sendGet,
 * sendGetWithParams and sendPost fill placeholders in the URL, store the event as a JSON object in
 * an EventStore and post a send task to the handler. sendNext takes the head of the store as
 * currentEvent and doSend issues a TextRequest. The shared callback then either drops the event
 * through finishCurrent, which posts the next send, or calls scheduleRetry, which waits with a
 * growing delay and sends the same event again. The state field keeps a second request from
 * starting, and the retry counter is kept in preferences so initialize can pick up a pending
 * retry; initialize must run before any send, since it creates the handler and the store.
 */
package app.events;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import ads.library.device.DeviceInfo;
import net.jalvovia.HttpResult;
import net.jalvovia.HttpTask;
import net.jalvovia.TextRequest;
import ads.library.log.Logger;
import ads.library.util.CommonUtils;
import ads.library.util.EventStore;
import ads.library.util.Preferences;
import ads.library.util.Scheduler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 이벤트를 보낸다. 순차적으로 보낸다.<br/>
 */
public class EventQueue {
    /**
     * Minimum gap, in seconds, between two sends of the same event; sendNext also uses it as the
     * reschedule delay.
     */
    private static int retryIntervalSec = 3;
    /**
     * Used only when a stored event has no sendType; changed only by initWithSendType.
     */
    private static String defaultSendType = "GET";

    private Context context = null;
    private Handler handler = null;
    private HashMap<String, String> params = null;
    /**
     * The event being sent or retried; it stays set until removeCurrent, so nextEvent keeps
     * returning it.
     */
    private JSONObject currentEvent = null;

    private EventStore store = null;

    private EventListener listener;

    private boolean useMainThread;

    /**
     * RUNNING means a request is in flight or a retry is waiting, and it makes sendNext return
     * early; PAUSE is set by pause and also blocks sending.
     */
    private enum State {
        IDLE,
        RUNNING,
        PAUSE,
    }
    private State state;


    /**
     * onStartEvent receives the URL as stored, while onFinishEvent and onRetryEvent receive it
     * after CommonUtils.decode.
     */
    public interface EventListener {
        void onStartEvent(String url);

        void onFinishEvent(String url, boolean success);

        void onRetryEvent(String url, int count);
    }

    /**
     * With the quadratic backoff in scheduleRetry, the retries wait 0, 30, 120, 270 and 480
     * seconds; at the sixth failure the event is dropped.
     */
    private int maxRetries = 5;
    private int retryBackoffSec = 30;


    private EventQueue() {
    }

    /**
     * The instance is created on the first call to getInstance, and class initialization makes
     * this thread-safe.
     */
    private static class InstanceHolder {
        private static final EventQueue instance = new EventQueue();
    }

    /**
     * Set by doSend; sendNext compares against it to throttle resending the same event, and reset
     * clears it.
     */
    private long lastSendTime = 0;

    /**
     * Params set on the queue are substituted first, then the fixed device placeholders, each
     * value passed through CommonUtils.encode; the time is in seconds, so 1,700,000,000,123 ms
     * becomes 1700000000.
     */
    private String fillTemplate(String urlString) {
        urlString = replaceParams(urlString, params);
        urlString = urlString.replace("__SDK_TIME__", CommonUtils.encode(String.valueOf(System.currentTimeMillis() / 1000)))
                .replace("__USER_AGENT__", CommonUtils.encode(DeviceInfo.getUserAgent()))
                .replace("__OS_VERSION__", CommonUtils.encode(DeviceInfo.getOsVersion()))
                .replace("__OS__", CommonUtils.encode(DeviceInfo.getOs()))
                .replace("__MODEL__", CommonUtils.encode(DeviceInfo.getModel()))
                .replace("__HARDWARE_VERSION__", CommonUtils.encode(String.valueOf(1)))
                .replace("__MAKER__", CommonUtils.encode(DeviceInfo.getMaker()));

        // Placeholders that need a Context stay in the URL unreplaced when context is null, for
        // example after releaseContext.
        if (context != null) {
            urlString = urlString.replace("__LANGUAGE__", CommonUtils.encode(DeviceInfo.getLanguage(context)))
                    .replace("__DEVICE_TYPE__", CommonUtils.encode(String.valueOf(DeviceInfo.getDeviceType(context))))
                    .replace("__COUNTRY__", CommonUtils.encode(DeviceInfo.getCountry(context)))
                    .replace("__CONNECTION_TYPE__", CommonUtils.encode(String.valueOf(DeviceInfo.getConnectionType(context))))
                    .replace("__CARRIER_NAME__", CommonUtils.encode(DeviceInfo.getCarrierName(context)))
                    .replace("__APP_VERSION__", CommonUtils.encode(DeviceInfo.getAppVersion(context)))
                    .replace("__APP_BUNDLE__", CommonUtils.encode(DeviceInfo.getAppBundle(context)))
                    .replace("__IFA__", CommonUtils.encode(DeviceInfo.getIfa(context)));
        }
        return urlString;
    }

    /**
     * Each key is replaced as a plain substring wherever it occurs; a null map leaves the URL
     * unchanged.
     */
    private String replaceParams(String url, HashMap<String, String> params) {
        if (params != null) {
            Iterator<String> iterator = params.keySet().iterator();
            String key, value;
            while (iterator.hasNext()) {
                key = iterator.next();
                value = params.get(key);
                url = url.replace(key, CommonUtils.encode(value));
            }
        }
        return url;
    }

    public static void initialize(Context context) {
        EventQueue sSendEventQueue = getInstance();
        sSendEventQueue.context = context;
        sSendEventQueue.state = State.IDLE;
        // createHandler returns the existing handler on a repeat call, so a second initialize does
        // not start another thread; params is replaced by an empty map each time.
        sSendEventQueue.handler = sSendEventQueue.createHandler();
        sSendEventQueue.params = new HashMap<String, String>();

        if (sSendEventQueue.store == null) {
            sSendEventQueue.store = EventStore.create("event", context);
        }

        // A nonzero persisted retry count means a retry was pending, so the head of the store is
        // reloaded as currentEvent for resume to continue.
        if (sSendEventQueue.hasRetries()) {
            sSendEventQueue.currentEvent = sSendEventQueue.nextEvent();
        }
    }

    /**
     * Any value other than exactly "GET" or "POST", including null, keeps the previous default.
     */
    public static void initWithSendType(Context context, String sendType) {
        if (!CommonUtils.isEmpty(sendType)) {
            if (sendType.equals("GET") || sendType.equals("POST")) {
                defaultSendType = sendType;
            }
        }

        initialize(context);
    }

    public static void setListener(EventListener listener) {
        EventQueue sSendEventQueue = getInstance();
        sSendEventQueue.listener = listener;
    }

    /**
     * sendType must be non-null. The body is stored only for POST when both the tag and the body
     * are non-empty, and getPostParams reads it back under "pramString", which is why sendPost
     * passes that key.
     */
    private static void enqueueEvent(String sendType, String url, String postParamTag, String param) {
        EventQueue sSendEventQueue = getInstance();

        Map<String, Object> eventData = new HashMap<String, Object>();
        eventData.put("sendType", sendType);
        eventData.put("url", url);

        if (sendType.equals("POST") && CommonUtils.isNotEmpty(postParamTag) && CommonUtils.isNotEmpty(param)) {
            eventData.put(postParamTag, param);
        }

        JSONObject event = new JSONObject(eventData);

        // The event is persisted before the send task is posted, so sendNext finds it in the
        // store.
        sSendEventQueue.store.add(event);
        sSendEventQueue.handler.post(sSendEventQueue.getSendRunnable());
    }

    /**
     * params must be non-null; its JSON text becomes the request body.
     */
    public static void sendPost(String urlStr, JSONObject params) {
        urlStr = getInstance().fillTemplate(urlStr);
        enqueueEvent("POST", urlStr, "pramString", params.toString());
    }

    /**
     * Compares an event with currentEvent: by URL alone for GET or a missing type, by URL and body
     * for POST; false when either is null.
     */
    private boolean isSameEvent(JSONObject curEvent) {
        boolean isSame = false;

        if (curEvent != null && currentEvent != null) {
            String sendType = getSendType();
            boolean isSameUrl = curEvent.optString("url", "").equals(getUrl());

            if (CommonUtils.isEmpty(sendType) || "GET".equals(sendType)) {
                isSame = isSameUrl;
            } else {
                isSame = isSameUrl && curEvent.optString("pramString", "").equals(getPostParams());
            }
        }
        return isSame;
    }

    public static void sendGet(String urlStr) {
        urlStr = getInstance().fillTemplate(urlStr);
        enqueueEvent("GET", urlStr, null, null);
    }

    /**
     * The template is filled before the caller's params, so a param key only matches text still
     * left after the device values are inserted.
     */
    public static void sendGetWithParams(String url, HashMap<String, String> params) {
        EventQueue sEventQueue = getInstance();
        url = sEventQueue.fillTemplate(url);
        url = sEventQueue.replaceParams(url, params);
        enqueueEvent("GET", url, null, null);
    }

    private Handler createHandler() {
        Handler handler = null;
        if (this.handler == null) {
            if (useMainThread) {
                handler = new Handler(Looper.getMainLooper());
            } else {
                HandlerThread eventHandlerThread = new HandlerThread("exampleSdkEvent");
                eventHandlerThread.start();
                handler = new Handler(eventHandlerThread.getLooper());
            }
        }
        return handler == null ? this.handler : handler;
    }

    private Runnable sendTask = new Runnable() {
        public void run() {
            sendNext();
        }
    };

    private Runnable retryTask = new Runnable() {
        public void run() {
            retryEvent();
        }
    };

    /**
     * On the main thread each call builds a new Runnable, which the removeCallbacks(sendTask) in
     * pause does not match; otherwise the shared sendTask is returned.
     */
    private Runnable getSendRunnable() {
        Runnable r = null;
        if (useMainThread) {
            r = new Runnable() {
                @Override
                public void run() {
                    sendNext();
                }
            };
        } else {
            r = sendTask;
        }
        return r;
    }

    /**
     * next holds the event from before this call. After finishCurrent it is null, so a new event
     * goes out at once. If the same event is still current, it is sent again only once
     * retryIntervalSec has passed: sent at 10,000 ms, now 11,000 < 13,000, so it is rescheduled in
     * 3 s and state returns to IDLE.
     */
    private void sendNext() {

        // While blocked nothing is rescheduled; resume posts the task again.
        if (state.equals(State.RUNNING) || isBlocked()) {
            return;
        }

        JSONObject next = currentEvent;
        currentEvent = nextEvent();
        // When the store is empty the queue goes idle and the throttle is cleared.
        if (currentEvent == null) {
            reset();
            return;
        }        
        boolean sendNow = !isSameEvent(next) || System.currentTimeMillis() >= lastSendTime + (retryIntervalSec * 1000);
        if (!sendNow) {
            Scheduler.schedule(handler, getSendRunnable(), retryIntervalSec * 1000);
        }
        if (sendNow) {
            state = State.RUNNING;
            doSend();
        } else {
            state = State.IDLE;
        }
    }

    public static void reset() {
        EventQueue sEventQueue = getInstance();
        sEventQueue.lastSendTime = 0;
        sEventQueue.state = State.IDLE;
    }

    /**
     * Blocked while paused or while CommonUtils reports no network.
     */
    private boolean isBlocked() {
        return state.equals(State.PAUSE) || !CommonUtils.isNetworkAvailable(context);
    }

    private Runnable getRetryRunnable() {
        Runnable r = null;
        if (useMainThread) {
            r = new Runnable() {
                @Override
                public void run() {
                    retryEvent();
                }
            };
        } else {
            r = retryTask;
        }
        return r;
    }

    /**
     * Runs after the retry delay. scheduleRetry has already raised the counter, so count is the
     * number of retries scheduled so far; when blocked, it returns without sending or
     * rescheduling.
     */
    private void retryEvent() {

        if (isBlocked()) {
            return;
        }

        int count = Preferences.getInt(context, "GlossomAdsLibrary", "eventRetry", 0);
        if (listener != null) {
            String decodedUrl = CommonUtils.decode(getUrl());
            if (decodedUrl != null) {
                listener.onRetryEvent(decodedUrl, count);
            } else {
                Logger.log("retry event failed. decoded url is null");
            }
        }
        Logger.log("retry event request (url = " + CommonUtils.decode(getUrl()) + ", count = " + count + ")");
        doSend();
    }

    /**
     * Drops the event from the store and clears the persisted retry count; unless paused, it posts
     * the next send, and a paused queue keeps the next event waiting in the store.
     */
    private void finishCurrent() {

        removeCurrent();
        Preferences.putInt(context, "GlossomAdsLibrary", "eventRetry", 0);

        if (state != State.PAUSE) {
            state = State.IDLE;
            handler.post(getSendRunnable());
        }
    }

    public static EventQueue getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Returns currentEvent while one is set, otherwise the store head, or null when the store is
     * empty; the event is not removed from the store.
     */
    private synchronized JSONObject nextEvent() {
        if (currentEvent != null) {
            return currentEvent;
        }

        JSONObject event = null;
        if (store.size() > 0) {
            event = store.first();
        }
        return event;
    }

    private void removeCurrent() {
        if (currentEvent != null) {
            store.remove(currentEvent);
            currentEvent = null;
        }
    }

    private void doSend() {
        // The timestamp is taken before sending, so the throttle in sendNext counts from the start
        // of this attempt.
        lastSendTime = System.currentTimeMillis();

        String urlStr = getUrl();
        String params = getPostParams();
        if (listener != null) {
            listener.onStartEvent(urlStr);
        }
        Logger.log("sQueue urlStr : " + urlStr);
        // An event without a URL cannot be sent, so it is reported as failed and dropped rather
        // than left at the head.
        if (CommonUtils.isEmpty(urlStr)) {
            if (listener != null) {
                String decodedUrl = CommonUtils.decode(urlStr);
                if (decodedUrl != null) {
                    listener.onFinishEvent(decodedUrl, false);
                } else {
                    Logger.log("send finish event failed. decoded url is null");
                }
            }

            finishCurrent();
            return;
        }

        String sendType = getSendType();
        if (CommonUtils.isEmpty(sendType)) {
            sendType = defaultSendType;
        }

        if (context != null) {
            TextRequest request = null;
            if ("GET".equals(sendType)) {
                // Both request kinds use connect and read timeouts of 60,000 ms.
                request = new TextRequest(context, getCallback(), urlStr, HttpTask.HttpMethod.GET, 60000, 60000);
            } else {
                request = new TextRequest(context, getCallback(), urlStr, HttpTask.HttpMethod.POST, params, 60000, 60000);
            }

            // false means the request could not be started. The event stays current and sendNext
            // runs again after 1 s, where the same-event throttle holds the resend until at least
            // 3 s after lastSendTime.
            boolean result = request.execute();
            if (!result) {
                if (listener != null) {
                    String decodedUrl = CommonUtils.decode(urlStr);
                    if (decodedUrl != null) {
                        listener.onFinishEvent(decodedUrl, false);
                    } else {
                        Logger.log("send finish event failed. decoded url is null");
                    }
                }
                request.cancel();

                state = State.IDLE;
                Scheduler.schedule(handler, getSendRunnable(), 1000);
            }
        }
    }

    /**
     * Created once and reused for every request; it acts on currentEvent rather than on the URL in
     * the result, so it relies on one request being outstanding at a time.
     */
    private HttpTask.Callback callback;

    private HttpTask.Callback getCallback() {
        if (callback == null) {
            callback = new HttpTask.Callback() {
                public void onResult(HttpResult result) {
                    // A failure with a URL goes to scheduleRetry and returns without finishing, so
                    // the event stays in the store; a failure without a URL, and every success,
                    // reaches finishCurrent, which drops the event.
                    if (result.hasError() || !result.isSuccess()) {
                        String reason = result.getReason();
                        Logger.log("failed to send event url = " + CommonUtils.decode(result.getUrl()) + ", reason = " + reason);
                        if (CommonUtils.isNotEmpty(result.getUrl())) {
                            scheduleRetry();
                            return;
                        }
                        if (listener != null) {
                            String decodedUrl = CommonUtils.decode(result.getUrl());
                            if (decodedUrl != null) {
                                listener.onFinishEvent(decodedUrl, false);
                            } else {
                                Logger.log("send finish event failed. decoded url is null");
                            }
                        }
                    } else {
                        if (listener != null) {
                            String decodedUrl = CommonUtils.decode(result.getUrl());
                            if (decodedUrl != null) {
                                listener.onFinishEvent(decodedUrl, true);
                            } else {
                                Logger.log("send finish event failed. decoded url is null");
                            }
                        }
                        Logger.log("send event url = " + CommonUtils.decode(result.getUrl()));
                    }
                    finishCurrent();
                }
            };
        }
        return callback;
    }

    private void scheduleRetry() {
        // Without network no timer is set; resume calls this again while a retry is pending.
        if (!CommonUtils.isNetworkAvailable(context))
            return;

        // RUNNING keeps sendNext from starting another event while the retry waits.
        state = State.RUNNING;
        // The count read before the increment sets the delay: count 2 gives 2 × 2 × 30 × 1000 =
        // 120,000 ms.
        int count = getRetryCount();
        incrementRetryCount();

        if (count < maxRetries) {
            if (!CommonUtils.isNetworkAvailable(context))
                return;

            int delay = count * count * retryBackoffSec * 1000;
            Logger.log("wait before retry event(" + (delay / 1000) + " sec)");
            Scheduler.schedule(handler, getRetryRunnable(), delay);
        } else {
            // Once count reaches maxRetries the event is reported as failed and dropped;
            // finishCurrent also resets the counter.
            if (listener != null) {
                String decodedUrl = CommonUtils.decode(getUrl());
                if (decodedUrl != null) {
                    listener.onFinishEvent(decodedUrl, false);
                } else {
                    Logger.log("send finish event failed. decoded url is null");
                }
            }

            finishCurrent();
        }
    }

    /**
     * A single counter for the whole queue, kept in preferences so it survives a process restart.
     */
    private int getRetryCount() {
        return Preferences.getInt(context, "GlossomAdsLibrary", "eventRetry", 0);
    }

    private boolean hasRetries() {
        return getRetryCount() > 0;
    }

    private void incrementRetryCount() {
        int count = getRetryCount();
        count++;
        Preferences.putInt(context, "GlossomAdsLibrary", "eventRetry", count);
    }

    /**
     * Only the shared sendTask and retryTask instances are removed; a request in flight still
     * completes, and its finishCurrent leaves the state at PAUSE.
     */
    public static void pause() {
        EventQueue sEventQueue = getInstance();
        sEventQueue.handler.removeCallbacks(sEventQueue.sendTask);
        sEventQueue.handler.removeCallbacks(sEventQueue.retryTask);
        sEventQueue.state = State.PAUSE;
    }

    /**
     * With a pending retry, scheduleRetry raises the counter again and waits for the next backoff
     * delay; otherwise the queue goes idle and sendNext is posted.
     */
    public static void resume() {
        EventQueue sEventQueue = getInstance();
        if (sEventQueue.hasRetries()) {
            sEventQueue.scheduleRetry();
        } else {
            sEventQueue.state = State.IDLE;
            sEventQueue.handler.post(sEventQueue.sendTask);
        }
    }

    public String getPostParams() {
        String params = null;
        if (currentEvent != null) {
            params = currentEvent.optString("pramString", null);
        }
        return params;
    }

    public String getSendType() {
        String sendType = null;
        if (currentEvent != null) {
            sendType = currentEvent.optString("sendType", null);
        }
        return sendType;
    }

    public String getUrl() {
        String url = null;
        if (currentEvent != null) {
            url = currentEvent.optString("url", null);
        }
        return url;
    }

    /**
     * Afterwards fillTemplate skips the context placeholders and doSend builds no request until
     * initialize sets a context again.
     */
    public void releaseContext() {
        EventQueue sEventQueue = EventQueue.getInstance();
        if (sEventQueue.context != null) {
            sEventQueue.context = null;
        }
    }

}
