/*
 * Shows a consumer read-only. onCreate takes the Consumer from the "CONSUMER" argument, and
 * onCreateView inflates the layout and has initUI copy its fields into text views. Brand and
 * comment ids become names through the same 1-based lookups as the edit screen, and an
 * out-of-range id leaves that view's text unchanged.
 */
package com.selderel.y3distribution_sd.fragments.consumer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.selderel.y3distribution_sd.AppManager;
import com.selderel.y3distribution_sd.R;
import com.selderel.y3distribution_sd.entities.consumer.Consumer;
import com.selderel.y3distribution_sd.entities.settings.Brands;
import com.selderel.y3distribution_sd.fragments.SuperFragment;

/**
 * Fragment responsible for consumer view screen.
 *
 */
public class ConsumerViewFragment extends SuperFragment {
	
	Consumer consumer;
	View rootView;
	AQuery aq;

	/**
	 * Posts the assignment to the UI thread; views already filled by initUI are not refreshed.
	 */
	public void setUIArguments(final Bundle args) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				consumer = args.getParcelable("CONSUMER");
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);	    
	    consumer = getArguments().getParcelable("CONSUMER");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.consumer_view_fragment, container, false);
		aq = new AQuery(rootView);
		initUI();
		return rootView;
	}

	private void initUI() {

        if (consumer.getConsumer().getImage_path() != null && consumer.getConsumer().getImage_path().length() > 0) {
            // Loaded with memory and file caching, sized to the view's current width.
            aq.id(R.id.imageViewUserPhoto).image(consumer.getConsumer().getImage_path(), true, true, aq.id(R.id.imageViewUserPhoto).getImageView().getWidth(), 0);
        }

		// The full name is the first and last names joined by one space.
		aq.id(R.id.textViewCoName).text(consumer.getConsumer().getFirst_name()+" "+consumer.getConsumer().getLast_name());
		// The line is built as address, then the state name.
		aq.id(R.id.textViewCoAddress).text(consumer.getConsumer().getAddress()+", "+ consumer.getState().getState());
		aq.id(R.id.textViewCoEmail).text(consumer.getConsumer().getEmail());
		aq.id(R.id.textViewCoPhone).text(consumer.getConsumer().getPhone());
		aq.id(R.id.textViewCoState).text(consumer.getState().getState());
		aq.id(R.id.textViewCoQuantity).text(consumer.getConsumer().getQuantity());
		aq.id(R.id.textViewCoDescription).text(consumer.getConsumer().getDescription());

		if (!"".equals(consumer.getBrand().getId())) {
			// Brand id 2 shows brandNames[1]; with no brands loaded, the empty array leaves the
			// brand view as it is.
			int brandID = Integer.parseInt(consumer.getBrand().getId());
			Brands brand = AppManager.getInstance().getBrands(aq);
			String[] brandNames = brand != null ? brand.getBrandsNames() : new String[0];
			if (brandID >= 1 && brandID <= brandNames.length) {
				aq.id(R.id.textViewCoBrand).text(brandNames[brandID - 1]);
			}
		}
		if (!"".equals(consumer.getConsumer().getComment())) {
			// Comment id 1 shows AppManager.comments[0].
			int commentID = Integer.parseInt(consumer.getConsumer().getComment());
			String commentNames[] = AppManager.comments;
			if (commentID >= 1 && commentID <= commentNames.length) {
				aq.id(R.id.textViewCoComment).text(commentNames[commentID - 1]);
			}
		}
	}
}
