/*
 * Shows news entries as NewsItemView rows and marks each one read or unread by comparing its
 * update time with a last-read timestamp fixed at construction. The current user is loaded once
 * and passed to every row. If no user is signed in, the supplied list is replaced with an empty
 * one, so the list shows nothing.
 */
package com.valrelor.beat.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valrelor.beat.api.model.News;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.widgets.NewsItemView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class NewsListAdapter extends BaseAdapter {

    private Context context;
    private List<News> news;
    private final UserContent currentUser;
    /**
     * Milliseconds since the epoch, as used by Date.setTime. Entries updated at or before this
     * moment count as read.
     */
    private long lastReadNewsDate;

    public NewsListAdapter(Context context, List<News> news, long lastReadNewsDate) {
        this.context = context;
        this.news = news;
        this.lastReadNewsDate = lastReadNewsDate;
        currentUser = UserResolver.create(context).getCurrentUser();
        if (currentUser == null) {
            this.news = new ArrayList<News>();
        }
    }

    @Override
    public int getCount() {
        return news.size();
    }

    private News getNews(int position) {
        return news.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getNews(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup viewGroup) {
        News news = getNews(position);
        // Drops a recycled view of any other type, so the cast below only ever sees a
        // NewsItemView.
        if (convertView != null && !(convertView instanceof NewsItemView)) {
            convertView = null;
        }
        NewsItemView view = (convertView == null) ? new NewsItemView(context) : (NewsItemView) convertView;

        Date lastReadNews = new Date();
        lastReadNews.setTime(lastReadNewsDate);
        view.setCurrentUser(currentUser);
        // Example: with a last-read time of 1000, an entry updated at 1000 is not after it and so
        // is read, while one updated at 1001 is unread. getUpdatedAt must not be null.
        boolean isRead = !news.getUpdatedAt().after(lastReadNews);
        view.setNews(news, isRead);
        return view;
    }
}
