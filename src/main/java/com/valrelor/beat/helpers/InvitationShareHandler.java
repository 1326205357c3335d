package com.valrelor.beat.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.valrelor.beat.api.model.Invitation;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.kakao.kakaolink.KakaoLink;
import com.kakao.kakaolink.KakaoTalkLinkMessageBuilder;
import com.kakao.kakaolink.internal.Action;
import com.kakao.kakaolink.internal.LinkObject;
import com.kakao.util.KakaoParameterException;

public final class InvitationShareHandler implements BaseResolver.AlbumListWithTotalCountResultHandler {
    private InvitationHelper.Method tool;
    private Context context;

    public InvitationShareHandler(InvitationHelper.Method tool, Context context) {
        this.tool = tool;
        this.context = context;
    }

    @Override
    public final void onSuccess(Object result) {
        Invitation invite = (Invitation) result;
        if (invite == null || TextUtils.isEmpty(invite.getInviteUrl()) || TextUtils.isEmpty(invite.getInviteMessage())) {
            return;
        }
        String actionName = invite.getActionMessage();
        String message = invite.getInviteMessage();

        switch (tool) {
            case KAKAO:
                try {
                    KakaoLink kakaoLink = KakaoLink.getKakaoLink(context);
                    KakaoTalkLinkMessageBuilder msgBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder();
                    // The app button falls back to a fixed label when the invitation has no action
                    // message.
                    msgBuilder.addAppButton(TextUtils.isEmpty(actionName) ? "BEAT" : actionName, Action.newActionApp(null, null));

                    String url = invite.getInviteUrl();
                    Action action = Action.newActionApp(null, null);
                    // 링크 객체는 한 번만 추가할 수 있다
                    if (msgBuilder.linkType.getAndIncrement() == 1) {
                        throw new KakaoParameterException(KakaoParameterException.ERROR_CODE.DUPLICATE_OBJECTS_USED,
                                "linkType already added. each type can be added once, at most.");
                    }
                    LinkObject linkObject = LinkObject.newLink(url, action);
                    msgBuilder.linkObjList.add(linkObject);

                    kakaoLink.sendMessage(msgBuilder.addText(message).build(), context);
                } catch (KakaoParameterException e) {
                    e.printStackTrace();
                }
                break;
            case BAND:
                // The message and URL are percent-encoded so spaces or & inside them cannot break
                // the query. If no installed app handles the scheme, startActivity throws
                // ActivityNotFoundException.
                Uri uri = Uri.parse("bandapp://create/post?text=" + Uri.encode(message) + "&route=" + Uri.encode(invite.getInviteUrl()));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
                break;
            default:
                // Only the message text is sent here; the invite URL is not added separately.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                context.startActivity(sendIntent);
                break;
        }
    }

    /**
     * Errors are ignored, so a failed fetch shares nothing and shows nothing.
     */
    @Override
    public final void onError(Throwable e) {
    }
}
