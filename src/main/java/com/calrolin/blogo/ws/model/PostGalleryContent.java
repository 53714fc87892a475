package com.calrolin.blogo.ws.model;

import java.util.ArrayList;

/**
 * Represents a gallery piece of a post body, holding a count taken from num_images and a separate
 * list of resolved images that Post fills in tag order.
 */
public class PostGalleryContent extends PostSharableContent {
	
	private int imagesCount;
	private ArrayList<PostImageContent> images;
	
	public int getImagesCount() {
		return imagesCount;
	}

	public void setImagesCount(int imagesCount) {
		this.imagesCount = imagesCount;
	}

	public ArrayList<PostImageContent> getImages() {
		return images;
	}

	public void setImages(ArrayList<PostImageContent> images) {
		this.images = images;
	}
}
