/*
 * Builds a category list from a JSON feed. When the view is created it checks the network, then
 * either starts a background fetch or shows a toast and an alert. The task tells the host activity
 * when loading starts and ends, parses the feed with Gson and attaches an adapter to the list.
 * Tapping a row stores that category's id and name in static SelectedCategory fields and swaps
 * CatsList into the shared container, on the back stack.
 */
package com.quavarel.sheltons;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.example.adapter.ItemAdapter;
import com.example.item.ItemAllVideos;
import com.example.util.ConnectionHelper;
import com.example.util.ConnectivityChecker;
import com.example.util.SelectedCategory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CatsFragment extends Fragment {


    ListView listView;

	// List view Adapter Object
	ItemAdapter adapter;

	// Alert dialog helper
	ConnectionHelper dialogManager = new ConnectionHelper();

	// All video List
	List<ItemAllVideos> items;

	// Active List Item
	private ItemAllVideos selectedItem;

    /**
     * Set in onAttach when the host activity implements OnLoadingListener; the load task calls it
     * before and after fetching.
     */
    OnLoadingListener loadingListener;

    /**
     * The three lists are filled in parallel in feed order, so index i in each refers to the same
     * parsed item.
     */
    ArrayList<String> categoryIds;
    String[] categoryIdArray;

    ArrayList<String> categoryNames;
    String[] categoryNameArray;

    ArrayList<String> imageUrlList;
    String[] imageUrls;

    int selectedIndex = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_allvideos, container,
				false);

		listView = (ListView) rootView.findViewById(R.id.lsv_allphotos);

        items = new ArrayList<ItemAllVideos>();
		
		setHasOptionsMenu(true);
 
        categoryIds = new ArrayList<String>();
        imageUrlList = new ArrayList<String>();
        categoryNames = new ArrayList<String>();

        // These arrays start at length zero because the lists are still empty; toArray replaces
        // each with a new array sized to its list.
        categoryIdArray = new String[categoryIds.size()];
        categoryNameArray = new String[categoryNames.size()];
        imageUrls = new String[imageUrlList.size()];

		// using Item Click Listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			/* When click on list inside view Item then view of the item */
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

				// position indexes items, the same list handed to the adapter, so the tapped row
				// and the item match.
				selectedItem = items.get(position);
				int cat_id = selectedItem.getCategoryId();
                // CatsList is created without arguments, so these static fields carry the chosen
                // category to it.
                SelectedCategory.categoryId = selectedItem.getCategoryId();

                Log.e("cat_id",""+cat_id);

                SelectedCategory.categoryName = selectedItem.getCategoryName();

                Log.e("NAME==>",""+selectedItem.getCategoryName());

                listView.setVisibility(View.GONE);
				replaceFragment(new CatsList());
			}
		});


        //Connectivity Checker
        if (ConnectivityChecker.isNetworkAvailable(getActivity())) {

            // The fetch runs off the main thread; the result is handled in onPostExecute on the
            // main thread.
            new CatsLoadTask().execute("http://api.example/feed/cats.json");
        } else {
            showToast("No Network Connection!!!");
            dialogManager.showAlertDialog(getActivity(), "Internet Connection Error",
                    "Please connect to working Internet connection", false);
        }



		return rootView;
	}

	/**
	 * Called only after a non-empty response has been parsed into items.
	 */
	public void setupAdapter() {

		// Setting the list adapter
        adapter = new ItemAdapter(getActivity(),
					R.layout.allvideos_lsv_item, items);
            listView.setAdapter(adapter);
	}



    private class CatsLoadTask extends AsyncTask<String,Void,String>{

        @Override
        protected String doInBackground(String... strings) {
            String json = ConnectivityChecker.fetchJson(strings[0]);

            return json;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Loading is reported finished before the result is checked, so the host's indicator
            // ends on empty responses too.
            loadingListener.onLoadingFinished();
            listView.setVisibility(View.VISIBLE);
            if(s != null && s.length() != 0){
                Gson gson = new Gson();

                Type listOfMyType = new TypeToken<List<ItemAllVideos>>() {
                }.getType();
                // The TypeToken keeps the generic element type so Gson builds ItemAllVideos
                // objects; the parsed list replaces items.
                items = gson.fromJson(s, listOfMyType);

                // For a feed of three categories, each list ends with three entries, and each
                // toArray call yields an array of the list's current length.
                for (int i = 0; i < items.size(); i++) {

                    // selectedItem doubles as the loop variable, so after loading it holds the
                    // last parsed item until a row is tapped.
                    selectedItem = items.get(i);
                    categoryIds.add(String.valueOf(selectedItem.getCategoryId()));
                    categoryIdArray = categoryIds.toArray(categoryIdArray);

                    categoryNames.add(selectedItem.getCategoryName());
                    categoryNameArray = categoryNames.toArray(categoryNameArray);

                    imageUrlList.add(selectedItem.getCategoryImageurl());
                    imageUrls = imageUrlList.toArray(imageUrls);
                }

                setupAdapter();
            }
            else{
                showToast("No data found from web!!!");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadingListener.onLoadingStarted();
            listView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Activity activity = (Activity) context;
        if(context instanceof OnLoadingListener){

            loadingListener = (OnLoadingListener) activity;
        }
    }

    public void showToast(String message){
        Toast.makeText(getActivity(),message,Toast.LENGTH_LONG).show();
    }

    interface OnLoadingListener{

        void onLoadingStarted();

        void onLoadingFinished();
    }

    public void replaceFragment(Fragment fragment){
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, fragment);
        // The back stack entry lets Back restore this fragment, whose view is then created again,
        // repeating the network check and fetch.
        ft.addToBackStack(null);
        ft.commit();
    }

  }
