/*
 * Routes an incoming deep-link URI to the matching screen and then closes itself. onCreate rejects
 * a missing Intent or URI. A signed-out user is sent to EntranceActivity, with the URI parked in
 * BeatApp.redirectUri. Otherwise the first path segment picks the destination and the last segment
 * is the target id. Any exception while routing is reported, and the activity still finishes.
 */
package com.valrelor.beat.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.musicinfo.AlbumInfoActivity;
import com.valrelor.beat.activities.musicinfo.ArtistInfoActivity;
import com.valrelor.beat.activities.musicinfo.MixInfoActivity;
import com.valrelor.beat.activities.musicinfo.TrackInfoActivity;
import com.valrelor.beat.booth.BoothActivity;
import com.valrelor.beat.home.HomeActivity;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.MixResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.utils.BeatUtil;
import com.valrelor.beat.widgets.BeatToastDialog;

public class GatewayActivity extends BeatActivity {
    private Uri uri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();

        if (intent == null) {
            Log.w("beat.gateway", "intent == null");
            finish();
            return;
        }

        uri = intent.getData();
        if (uri == null) {
            Log.w("beat.gateway", "intent.getData == null");
            finish();
            return;
        }

        // With no current user, the link is saved in the static BeatApp.redirectUri and no routing
        // happens.
        UserContent currentUser = UserResolver.i(this).getCurrentUser();
        if (currentUser == null) {
            startActivity(new Intent(GatewayActivity.this, EntranceActivity.class));
            BeatApp.redirectUri = uri;
            finish();
            return;
        }

        Log.i("beat.gateway", "Beat gateway :: " + uri.getPath());

        try {
            // An empty path makes get(0) throw, and the catch below reports it and finishes. For
            // example, /tracks/42 gives the segments [tracks, 42], so the track id is "42".
            String first = uri.getPathSegments().get(0);

            if ("gift".equals(first)) {
                String kakaoPaymentSessionKey = uri.getLastPathSegment();
                // The last path segment is stored under a key in the private "pref" file. commit()
                // writes synchronously, so the value is saved before BoothActivity starts.
                SharedPreferences.Editor editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit();
                editor.putString("kakao_sharing", kakaoPaymentSessionKey);
                editor.commit();
                startActivity(BoothActivity.getStartIntent(getApplicationContext(),
                        "current_user", 4));
            } else if ("profile".equals(first)) {
                BoothActivity.start(this, uri.getLastPathSegment());
            }
            else if ("mixes".equals(first)) {
                String mixId = uri.getLastPathSegment();
                // The mix is fetched asynchronously, and finish() below runs before the result
                // arrives. The callback then opens MixInfoActivity or shows an error toast.
                MixResolver.i(this).getMix(mixId, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                    @Override
                    public void onSuccess(Object data) {
                        MixContent mix = (MixContent) data;
                        MixInfoActivity.Companion.start(GatewayActivity.this, mix);
                    }

                    @Override
                    public void onError(Throwable t) {
                        BeatToastDialog.showError(getString(R.string.mix_search_failed));
                    }
                });
            } else if ("albums".equals(first)) {
                String albumId = uri.getLastPathSegment();
                AlbumInfoActivity.Companion.start(this, albumId);
            }
            else if ("p".equals(first)) {
                String reviewId = uri.getLastPathSegment();
                ReviewViewActivity.start(this, reviewId, false);
            } else if ("artists".equals(first)) {
                String artistId = uri.getLastPathSegment();
                ArtistInfoActivity.Companion.start(this, artistId);
            } else if ("tracks".equals(first)) {
                String trackId = uri.getLastPathSegment();
                TrackInfoActivity.Companion.start(this, trackId);
            } else if ("radio".equals(first) && "channels".equals(uri.getPathSegments().get(1))) {
                String radioId = uri.getLastPathSegment();
                startActivity(HomeActivity.getIntentWithPlayRadio(this, radioId, -1, null));
            }
            finish();

        } catch (Exception e) {
            BeatUtil.reportExceptionex(e);
            finish();
        }
    }
}
