/*
 * Shows the saved favourite posts in a list and supports a deferred delete. A long press removes a
 * post only from modifiedPostList, a working copy of postList, and opens a panel to restore or
 * confirm. FavouriteManager deletes nothing until commitDeleteChanges runs, which happens on the
 * delete button, on a tap on a post and in onPause. It deletes each post in postList that the copy
 * lacks and then rebuilds both lists through loadFavourites.
 */
package com.calrolin.blogo.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.calrolin.blogo.DataCacheManager;
import com.calrolin.blogo.FavouriteManager;
import com.calrolin.blogo.NavigationManager;
import com.calrolin.blogo.adapters.FavouriteAdapter;
import com.calrolin.blogo.ws.model.Post;
import com.calrolin.util.GAUtils;

import it.blogo.blogo.R;

import java.util.ArrayList;

public class FavouriteFragment extends Fragment {
	private ListView listView;
	/**
	 * Favourites as last loaded from FavouriteManager; the baseline used to restore and to work
	 * out which posts were removed.
	 */
	private ArrayList<Post> postList;
	/**
	 * The list the adapter shows: the baseline minus the posts long-pressed since the last commit
	 * or restore.
	 */
	private ArrayList<Post> modifiedPostList;
	private View placeholderView;
	
	private View deleteContainer;
	private TextView deleteTextView;
	private Button restoreButton;
	private ImageButton deleteButton;
	
	//-----------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView=inflater.inflate(R.layout.fragment_favourites, container,false);

		listView=(ListView)fragmentView.findViewById(R.id.favourite_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// effettua la cancellazione eventuale
				commitDeleteChanges();
				
				// The pending deletions are committed first, so the position is read from the list
				// as it stands after any reload.
				Post p=modifiedPostList.get(position);
				
				// memorizza in precedenza i post ordinati nella lista preferiti per consentire allo slide di avanzare lungo di essi
				DataCacheManager.getInstance().setSelectedPostList(modifiedPostList);
				
				// mostra il post richiesto
				NavigationManager.getInstance().showPostDetail(p, position);
			}
		});
		
		listView.setLongClickable(true);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The post leaves only the shown copy and stays saved until a commit.
				modifiedPostList.remove(position);
				
				// attiva il pannello di cancellazione
				deleteContainer.setVisibility(View.VISIBLE);
				restoreButton.setEnabled(true);
				deleteButton.setEnabled(true);
				
				// The count of pending removals: with 5 loaded and two long presses leaving 3, the
				// plural text gets 2.
				int deletedItemsCount=postList.size()-modifiedPostList.size();
				
				String deleteString=getActivity().getResources().getQuantityString(R.plurals.favourite_restore_text,deletedItemsCount,deletedItemsCount);
				deleteTextView.setText(deleteString);
				
				// aggiorna la lista in base ai nuovi articoli superstiti
				listView.setAdapter(new FavouriteAdapter(getActivity(),modifiedPostList));
				
				// After the last item is removed the placeholder replaces the list, while the
				// panel stays open so the removal can still be restored.
				if (modifiedPostList.size()==0) {
					placeholderView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}	
				return true;
			}
		});
		
		// placeholder da mostrare quando non ci sono preferiti
		placeholderView=fragmentView.findViewById(R.id.favourite_placeholder);

		// font bold e normal
		Typeface normalFont=Typeface.createFromAsset(getActivity().getAssets(),getString(R.string.normal_font_name));
		Typeface boldFont=Typeface.createFromAsset(getActivity().getAssets(),getString(R.string.bold_font_name));
		
		// pannello e messaggio di cancellazione
		deleteContainer=fragmentView.findViewById(R.id.favourite_delete_container);
		deleteTextView=(TextView)fragmentView.findViewById(R.id.favourite_delete_text);
		deleteTextView.setTypeface(normalFont);
		
		// bottone di ripristino
		restoreButton=(Button)fragmentView.findViewById(R.id.favourite_restore_button);
		restoreButton.setTypeface(boldFont);
		restoreButton.setEnabled(false);
		restoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The event value is the number of posts being brought back.
				GAUtils.sendEvent(getActivity(),"preferiti","Ripristino nei preferiti","Azione di preferiti",postList.size()-modifiedPostList.size());
				
				// Making the copy equal to the baseline leaves commitDeleteChanges nothing to
				// delete.
				modifiedPostList.clear();
				modifiedPostList.addAll(postList);
				
				// spegni priannello di cancellazione
				deleteContainer.setVisibility(View.GONE);
				restoreButton.setEnabled(false);
				deleteButton.setEnabled(false);
				
				// aggiornala lista
				listView.setAdapter(new FavouriteAdapter(getActivity(),modifiedPostList));
				
				if (modifiedPostList.size()>0) {
					placeholderView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);					
				}			
				else {
					placeholderView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
			}
		});
		
		// bottone di cancellazione
		deleteButton=(ImageButton)fragmentView.findViewById(R.id.favourite_delete_button);
		deleteButton.setEnabled(false);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commitDeleteChanges();
			}
		});
		
		// loadFavourites uses listView and placeholderView, so it must run after both are assigned
		// above.
		loadFavourites();
		return fragmentView;
	}

	//-----------------------------------------------------------------------------
	@Override
	public void onPause() {
		// Commits here so that removals left unconfirmed are still written when the screen is
		// left.
		super.onPause();
		
		// qualora non sia stata confermata una cancellazione di preferiti effettua la cancellazione
		commitDeleteChanges();
	}
	
	//-----------------------------------------------------------------------------
	/**
	 * Carica l'elenco dei preferiti e aggiorna la lista
	 */
	public void loadFavourites() {
		int[] favIDs=FavouriteManager.getFavoritePostIDList(getActivity());
		
		// Both lists are replaced on every load, and the copy starts with the same Post instances
		// as the baseline.
		this.postList=new ArrayList<Post>();
		this.modifiedPostList=new ArrayList<Post>();
		
		for (int i=0;i<favIDs.length;i++) {
			Post p=FavouriteManager.getFavouritePost(getActivity(), favIDs[i]);
			p.setFavourite(true);
			postList.add(p);
		}
		modifiedPostList.addAll(postList);

		listView.setAdapter(new FavouriteAdapter(getActivity(),modifiedPostList));
		
		// favIDs.length equals postList's size, so this decides between the list and the
		// placeholder.
		if (favIDs.length>0) {
			placeholderView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
		else {
			placeholderView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}	
	}
	
	//-----------------------------------------------------------------------------
	// METODI PRIVATI
	//-----------------------------------------------------------------------------
	private void commitDeleteChanges() {		
		// The panel is hidden and its buttons disabled on every call, even when nothing is
		// pending.
		deleteContainer.setVisibility(View.GONE);
		restoreButton.setEnabled(false);
		deleteButton.setEnabled(false);
		
		// Only removals change the copy, so a size difference means deletions are pending; with
		// equal sizes nothing is deleted, reloaded or reported.
		if (modifiedPostList.size()!=postList.size()) {
			// cancella i post rimossi dalla lista modificata
			for (Post p:postList) {
				// The copy holds the same instances as postList, so a post is missing here exactly
				// when it was long-pressed.
				if (!modifiedPostList.contains(p)) {
					FavouriteManager.deleteFavourite(getActivity(), p);
				}
			}
			// The reload rebuilds the baseline from the store, so postList and the copy match
			// again after the deletions.
			loadFavourites();
			
			GAUtils.sendEvent(getActivity(),"preferiti", "Cancellazione dei preferiti", "Cancellazione definitiva");
		}
	}
}
