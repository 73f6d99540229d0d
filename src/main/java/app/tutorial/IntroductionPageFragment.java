/*
 * Builds one tutorial page from three arguments: newInstance packs a title, an HTML description
 * and an image resource id into the fragment's Bundle, and onCreateView reads them back to fill
 * the title, description and image views. Without an image id, it clears the constraint layout's
 * background instead of loading a picture.
 */
package app.tutorial;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.quadatec.futurehistory.taunusstein.R;

import de.bjornson.custom.TypefaceTextView;

public class IntroductionPageFragment extends Fragment {

    public IntroductionPageFragment() {
        // Required empty public constructor
    }

    /**
     * Use this instead of the constructor: onCreateView reads getArguments() without a null check,
     * and these keys must match the ones read there.
     */
    public static IntroductionPageFragment newInstance(String title, String desc, int imgResId) {
        IntroductionPageFragment introPageFragment = new IntroductionPageFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("description", desc);
        args.putInt("imageResource", imgResId);
        introPageFragment.setArguments(args);
        return introPageFragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_introduction_tutorial_page, container, false);

        String title = getArguments().getString("title");
        String desc = getArguments().getString("description");
        // -1 means no image; since newInstance always stores the int, it appears only when a
        // caller passes -1.
        int imageResource = getArguments().getInt("imageResource", -1);

        TypefaceTextView titleTextView = view.findViewById(R.id.tutorial_title);
        titleTextView.setText(title);

        TypefaceTextView descTextView = view.findViewById(R.id.tutorial_description);
        // Tags in desc are rendered as formatting rather than shown as text.
        descTextView.setText(Html.fromHtml(desc, Html.FROM_HTML_MODE_COMPACT));

        if (imageResource != -1) {
            ImageView imgView = view.findViewById(R.id.tutorial_image);
            Glide.with(requireContext()).load(imageResource).into(imgView);
        } else {
            ConstraintLayout constraintLayout = view.findViewById(R.id.constraint_layout);
            constraintLayout.setBackground(null);
        }

        return view;
    }
}
