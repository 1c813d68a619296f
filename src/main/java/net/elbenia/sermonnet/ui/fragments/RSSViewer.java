/*
 * Shows the items of one RSS feed in a list and opens a tapped item's link in WebViewer. onCreate
 * reads the feed URL, the background image URL and the dark flag, which comes from stored
 * preferences in the custom-studio build and from the arguments otherwise. onCreateView builds the
 * views and calls loadRss, which reads and parses the feed on a background thread into rssFeed and
 * rssItemList. Back on the main thread it builds an RSSAdapter over that list, then loads and
 * blurs the background before revealing the list.
 */
package net.elbenia.sermonnet.ui.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.elbenia.sermonnet.MainActivity;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.adapter.RSSAdapter;
import net.elbenia.sermonnet.ui.BaseFragment;
import net.elbenia.sermonnet.utils.Blur;
import net.elbenia.sermonnet.utils.saxRssReader.RssFeed;
import net.elbenia.sermonnet.utils.saxRssReader.RssItem;
import net.elbenia.sermonnet.utils.saxRssReader.RssReader;

import org.xml.sax.SAXException;

public class RSSViewer extends BaseFragment
{
	private ListView rssList;
	private AsyncTask loadRssTask;

	private String rssLink;

	private RssFeed rssFeed;
	/**
	 * The adapter and the item click listener both index this same list, so positions match.
	 */
	private List<RssItem> rssItemList;
	private RSSAdapter adapter;
	private ProgressBar progressBar;

	private boolean isDark = false;

	private String background;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle bundle = this.getArguments();

		if (bundle != null)
		{
			rssLink = bundle.getString("RSS_LINK");

			if (MainActivity.isCustomStudio())
			{
				// In the custom-studio build the stored preference, defaulting to light, wins over
				// any IS_DARK argument.
				isDark = getMainActivity()
					.getPreferences(Context.MODE_PRIVATE)
					.getBoolean("IS_DARK", false);
			}
			else
			{
				isDark = bundle.getBoolean("IS_DARK");
			}

			background = bundle.getString("BACKGROUND");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (getMainActivity() != null && getMainActivity().getSupportActionBar() != null)
		{
			getMainActivity().getSupportActionBar().setTitle(getString(R.string.rss_reader));
		}

		// Called on every view creation, so the fragment always takes part in the options menu.
		setHasOptionsMenu(true);

		View layout = inflater.inflate(R.layout.fragment_rss_viewer, container, false);

		rssList = (ListView) layout.findViewById(R.id.RSSList);
		progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);

		rssList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
			{
				// Go to the WebViewer fragment
				WebViewer webViewer = new WebViewer();
				Bundle bundle = new Bundle();

				// The position indexes rssItemList, the same list the adapter was built on.
				bundle.putString("TITLE", rssItemList.get(position).getTitle());
				bundle.putString("LINK", rssItemList.get(position).getLink());

				webViewer.setArguments(bundle);

				getMainActivity().setCurrentFragment(webViewer, true);
			}
		});

		// Runs on every view creation, so returning from WebViewer fetches and parses the feed
		// again.
		loadRss();

		return layout;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDetach()
	{
		// Cancelling keeps a pending load from touching the list after the fragment is detached.
		if (loadRssTask != null)
		{
			loadRssTask.cancel(true);
		}

		super.onDetach();
	}

	private void loadRss()
	{
		progressBar.setVisibility(View.VISIBLE);
		// The list is hidden, not removed, and is shown again only after the background attempt
		// finishes.
		rssList.setVisibility(View.INVISIBLE);

		loadRssTask = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				// Errors are only logged; rssItemList then keeps null or its earlier value, and
				// onPostExecute tells of a null one and shows an empty list.
				try
				{
					// Network access and parsing happen here, off the main thread.
					rssFeed = RssReader.read(new URL(rssLink));
					rssItemList = rssFeed.getRssItems();
				}
				catch (SAXException e1)
				{
					e1.printStackTrace();
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid)
			{
				super.onPostExecute(aVoid);

				// Null means no feed was ever read; an empty list is used so the adapter can still
				// be built.
				if (rssItemList == null)
				{
					rssItemList = new ArrayList<>();
					Toast.makeText(getContext(), R.string.unknown_error, Toast.LENGTH_LONG).show();
				}
				// A new adapter is created for each load, replacing the previous one.
				adapter = new RSSAdapter(getContext(), rssItemList);

				adapter.setDark(isDark);

				rssList.setAdapter(adapter);

				// The spinner gives way to the list once the background is loaded, or without it
				// when it fails to load.
				Glide.with(getContext())
				.load(background)
				.asBitmap()
				.into(new SimpleTarget(1000, 1000)
				{
					@Override
					public void onResourceReady(Object resource, GlideAnimation glideAnimation)
					{
						// The bitmap arrives sized for a 1000 by 1000 target and is blurred before
						// it becomes the list background.
						rssList.setBackgroundDrawable(Blur.blur((Bitmap) resource, getContext()));

						progressBar.setVisibility(View.INVISIBLE);
						rssList.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadFailed(Exception e, Drawable errorDrawable)
					{
						// If the background fails to load, the list is still revealed, just
						// without the blurred image.
						progressBar.setVisibility(View.INVISIBLE);
						rssList.setVisibility(View.VISIBLE);
					}
				});
			}
		}.execute();
	}
}
