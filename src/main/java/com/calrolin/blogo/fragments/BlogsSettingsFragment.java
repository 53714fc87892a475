/*
 * Builds a settings screen for one channel, with a checkbox row for each Blog passed in the
 * "blogs" argument and a notification checkbox for the channel slug. Blog rows start from each
 * blog's active flag, and a change updates both the Blog object and the DataCacheManager setting.
 * activeBlogs counts the checked rows so that the last active blog can't be unchecked. The
 * notification checkbox reads and writes the per-slug setting in DataCacheManager, and entering
 * and leaving use fade animations.
 */
package com.calrolin.blogo.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calrolin.blogo.DataCacheManager;
import com.calrolin.blogo.ws.model.Blog;

import it.blogo.blogo.R;

import java.util.ArrayList;

public class BlogsSettingsFragment extends Fragment {

	private ArrayList<Blog> blogs;
	/**
	 * Number of blogs currently checked; the listeners read it to keep at least one blog active.
	 */
	private int activeBlogs = 0;
	private LinearLayout layout;
	private String channelSlug;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// root view
		View root = inflater.inflate(R.layout.fragment_blogs_settings, container, false);

		// estrae la lista dei blog passati come argomento
		blogs = (ArrayList<Blog>) this.getArguments().getSerializable("blogs");
		channelSlug = this.getArguments().getString("slug");
		layout = (LinearLayout) root.findViewById(R.id.blogs);

		// crea le righe dei blog da inserire (da zero anche se la view viene ricreata)
		activeBlogs = 0;
		for(int i=0; i<blogs.size(); i++){

			final Blog b = blogs.get(i);

			// crea la riga
			View blogLayout = inflater.inflate(R.layout.view_blogs_list_item, null);
			TextView blogName = (TextView)  blogLayout.findViewById(R.id.blog_name);
			blogName.setText(b.getName());

			// check box
			CheckBox blogCB = (CheckBox) blogLayout.findViewById(R.id.blog_cb);
			if(b.isActive()){
				blogCB.setChecked(true);
				activeBlogs++; 
			}
			else blogCB.setChecked(false);

			// verifica il checkbox (ci metto il listener dopo)
			blogCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					// se non ha blog attivati disabilita la rimozione ed esci dalla funzione
					if(!isChecked && activeBlogs == 1){
						// Unchecking the only active blog is undone by checking the box again and
						// showing a message, so the stored settings keep at least one active blog.
						buttonView.setChecked(true);
						Toast.makeText(getActivity(), "Non puoi rimuovere tutte le fonti", Toast.LENGTH_LONG).show();
					}
					// altrimenti salva l'impostazione
					else{
						if(isChecked) activeBlogs++;
						else activeBlogs--;
						// The Blog object in the argument list is updated too, not only the stored
						// setting.
						b.setActive(isChecked);
						DataCacheManager.getInstance().setBlogSettingsActive(b.getSlug(), isChecked);
					}
				}
			});

			// aggiunge il blog al fragment
			layout.addView(blogLayout);

		}
		
		// loading notifiche
		CheckBox notificationCheck = (CheckBox) root.findViewById(R.id.notifiche_cb);
		// The initial state is set before the listener is attached, so loading it doesn't write
		// the setting back.
		notificationCheck.setChecked(DataCacheManager.getInstance().isNotificationEnabled(channelSlug));
		notificationCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				DataCacheManager.getInstance().setNotificationEnabled(channelSlug, isChecked);
			}
		});

		return root;
	}

	/*
	 * Animazioni
	 */
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation animation = null;
		if(enter) animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		else animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		return animation;
	}
}
