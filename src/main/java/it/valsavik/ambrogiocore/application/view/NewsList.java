package it.valsavik.ambrogiocore.application.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.application.model.news.NewsItemResource;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the ListView inflated from widget_news_list. The whole widget hides itself when it is
 * given no news.
 */
public class NewsList extends RelativeLayout {

    private ListView newsList;
    private NewsItemAdapter adapter;
    private OnNewsItemClickListener newsItemClickListener;
    /**
     * The adapter and the click handler both read whatever list this field holds at call time,
     * using the same position index.
     */
    public List<NewsItemResource> newsItems;

    /**
     * Listener used to handle user action.
     */
    public interface OnNewsItemClickListener {

        /**
         * Notify when the NewsItem item is clicked.
         * @param position the position of the item clicked in the list.
         * @param newsItemResource the NewsItem item.
         */
        void onNewsItemClick(int position, NewsItemResource newsItemResource);
    }

    /**
     * Create a instance of {@link NewsList}.
     */
    public NewsList(Context context) {
        super(context);

        init(context);
    }

    /**
     * Create a instance of {@link NewsList}.
     */
    public NewsList(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    /**
     * Create a instance of {@link NewsList}.
     */
    public NewsList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    /**
     * Initialize the view.
     * @param context the context of the application.
     */
    private void init(Context context) {
        inflate(context, R.layout.widget_news_list, this);

        newsItems = new ArrayList<NewsItemResource>();
        adapter = new NewsItemAdapter();
        newsList = (ListView)findViewById(R.id.ac_list_view);
        newsList.setAdapter(adapter);

        newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (newsItemClickListener != null) {
                    // The position indexes newsItems directly, the same way the adapter's getItem
                    // does.
                    newsItemClickListener.onNewsItemClick(position, newsItems.get(position));
                }
            }
        });
    }

    /**
     * Set the items to show.
     * @param items the List of element to show in the list.
     */
    public void setNewsItems(List<NewsItemResource> items) {
        // The list is kept by reference. Later changes made by the caller show only after the next
        // notifyDataSetChanged.
        this.newsItems = items;
        adapter.notifyDataSetChanged();
        // An empty list sets the widget to GONE, so it takes no layout space. A non-empty list
        // makes it visible again.
        if(newsItems.size() == 0){
            this.setVisibility(GONE);
        }else{
            this.setVisibility(VISIBLE);
        }
    }

    /**
     * Set the listener.
     * @param listener the listener to notify.
     */
    public void setNewsItemClickListener(OnNewsItemClickListener listener) {
        this.newsItemClickListener = listener;
    }

    public ListView getList() {
        return this.newsList;
    }

    /**
     * This adapter convert the NewsItemResource data in views to put inside the list.
     */
    public class NewsItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return newsItems.size();
        }

        @Override
        public NewsItemResource getItem(int position) {
            return newsItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Any tagged view is reused. Every row here comes from the single row_news_item
            // layout.
            if (convertView != null && convertView.getTag() != null) {
                holder = (ViewHolder)convertView.getTag();
            } else {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_news_item, parent, false);

                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.ac_row_image);
                holder.title = (TextView) convertView.findViewById(R.id.ac_row_title);
                holder.text = (TextView) convertView.findViewById(R.id.ac_row_text);

                convertView.setTag(holder);
            }

            NewsItemResource item = getItem(position);
            // The placeholder is set first so a recycled row does not show the previous item's
            // image while the new one loads.
            holder.image.setImageResource(R.drawable.news_placeholder);
            ImageLoader.getInstance().displayImage(item.getImageUrl(), holder.image);
            holder.title.setText(item.getTitle());
            // The item's date is shown in the text view, under the title.
            holder.text.setText(item.getDate());

            return convertView;
        }

        class ViewHolder {

            ImageView image;
            TextView title;
            TextView text;
        }
    }
}
