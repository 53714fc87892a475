/*
 * Builds an AlertDialog titled "Condividi" whose list entries come from the share_items array
 * resource. Choosing an entry closes the dialog. As a DialogFragment, its dialog is created
 * through onCreateDialog.
 */
package com.calrolin.blogo.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import it.blogo.blogo.R;

public class ShareFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle("Condividi").setItems(R.array.share_items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});

		// Create the AlertDialog object and return it
		return builder.create();
	}
}
