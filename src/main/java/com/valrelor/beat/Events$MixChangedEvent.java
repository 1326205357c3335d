package com.valrelor.beat;

import android.util.Log;

import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.MixResolver;

import de.greenrobot.event.EventBus;

/**
 * Reports a created, changed or deleted mix; the private constructor means instances come only
 * through post.
 */
public class Events$MixChangedEvent {
    private static final String TAG = "MixChangedEvent";

    public static final int STATUS_DELETED = 1;
    public static final int STATUS_CHANGED = 2;
    public static final int STATUS_CREATED = 3;

    public final String mixId;
    public final MixContent mix;
    public final int status;

    private Events$MixChangedEvent(
            String mixId,
            MixContent mix,
            int status) {

        this.mixId = mixId;
        this.mix = mix;
        this.status = status;
    }

    public String toString() {
        String st;
        // Codes outside 1 to 3 print as "unknown status" instead of failing.
        switch(status) {
        case STATUS_DELETED: st="deleted"; break;
        case STATUS_CHANGED: st="changed"; break;
        case STATUS_CREATED: st="created"; break;
        default: st="unknown status"; break;
        }
    	// A null mix prints its name as "null".
    	return "<MixChangedEvent" +
    			" mixId:" + mixId +
    			", mix name:" + (mix == null ? null : mix.getName()) +
                ", status:" + st +
                ">";
    }

    /**
     * @see Events$MixChangedEvent#post(String, MixContent, int)
     */
    public static void post(String mixId, int status) {
    	// Passes a null mix, so any status other than deleted triggers a fetch.
    	Events$MixChangedEvent.post(mixId, null, status);
    }

    /**
     * Post MixChangedEvent by status
     *
     * @param mixId: id of mix that need to handle changed data
     * @param mix: changed mix for post
     * @param status: mixChangedEvent status
     *
     * Deleted events and events with a mix are posted directly; otherwise the mix
     * is fetched first and the event is posted once it is available.
     */
    public static void post(final String mixId, MixContent mix, final int status) {
    	// Deleted events are posted at once, even when mix is null.
    	if (status == STATUS_DELETED) {
            EventBus.getDefault().post(new Events$MixChangedEvent(mixId, mix, status));
        } else if (mix != null) {
            EventBus.getDefault().post(new Events$MixChangedEvent(mixId, mix, status));
        } else {
            // No mix was given, so it is fetched first and the event is posted from the handler.
            MixResolver.i(BeatApp.getInstance())
                    .getMix(mixId, new BaseResolver.AlbumListWithTotalCountResultHandler<MixContent>() {

                        public void onSuccess(MixContent mix) {
                            if (mix == null) {
                                Log.e(TAG, "Error on MixResolver#getMix() return null");
                            } else {
                                // Re-enters post with a non-null mix, which takes the direct
                                // branch and fetches nothing more.
                                Events$MixChangedEvent.post(mixId, mix, status);
                            }
                        }

                        // On error nothing is posted, so subscribers never hear of this change.
                        public void onError(Throwable e) {
                            Log.e(TAG, "Error on MixResolver#getMix()", e);
                        }
                    });
        }
    }
}
