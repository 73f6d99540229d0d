package com.quadatec.futurehistory.sight.detail;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.quadatec.futurehistory.sight.detail.ui.DetailImageView;
import com.quadatec.futurehistory.taunusstein.R;

import callback.Timeout;
import app.model.Sight;

/**
 * One page of the sight detail pager. The host activity must implement SightDetailListener and
 * contain a view with id pager.
 */
public class SightDetailFragment extends Fragment {

    private SightDetailListener listener;
    private ProgressBar progressBar;
    private Sight sight;

    private void onViewClicked(View v) {
        listener.onDetailTap();
    }

    private void onZoomChanged(boolean zoomedIn) {
        if (zoomedIn) {
            listener.onZoomIn();
        } else {
            listener.onZoomOut();
        }
    }

    public static SightDetailFragment newInstance(Sight sight) {
        SightDetailFragment fragment = new SightDetailFragment();
        Bundle args = new Bundle();
        // Passed as a Serializable argument so the Sight survives the fragment being recreated.
        args.putSerializable("sight", sight);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fails at attach time rather than on the first tap or zoom.
        if (context instanceof SightDetailListener) {
            listener = (SightDetailListener)context;
        } else {
            throw new RuntimeException(context + " must implement onFrag1InteractionListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the fragment was created without newInstance.
        sight = getArguments() != null ? (Sight)getArguments().getSerializable("sight") : null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_sight_detail, container, false);
        rootView.setOnClickListener(this::onViewClicked);

        DetailImageView dv = rootView.findViewById(R.id.image_view);
        progressBar = rootView.findViewById(R.id.progress_bar);

        Timeout loadListener = new Timeout() {
            @Override
            public void onLoadFinished() {
                // Hidden on both success and failure so the spinner never stays visible.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadFailed() {
                progressBar.setVisibility(View.GONE);
            }
        };
        // findViewById returns null if the host layout has no pager.
        ViewPager2 pager = getActivity().findViewById(R.id.pager);
        dv.bindWithPager(sight, pager, loadListener, this::onZoomChanged);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment keeps no reference to the old activity.
        listener = null;
    }

    public interface SightDetailListener {
        void onDetailTap();
        void onZoomIn();
        void onZoomOut();
    }
}
