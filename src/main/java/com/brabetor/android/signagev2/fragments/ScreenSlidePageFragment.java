/*
 * Shows one page of a product slideshow: the product's name, HTML content and price, plus either
 * its first image or its first video. create chooses the product from the page number and stores
 * the page number, placeholder flag and autoplay flag as arguments, which onCreate reads back
 * before onCreateView builds the layout. Page -1 is a placeholder that gets no view. Video
 * playback follows page visibility: setUserVisibleHint starts the video with a delay when the page
 * is shown and pauses it when hidden, while the first slide starts on its own. After playback
 * begins, the thumbnail is replaced by a frame grabbed from the video file.
 */
package com.brabetor.android.signagev2.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabetor.android.signagev2.Helpers.CustomVideoView;
import com.brabetor.android.signagev2.Helpers.DoubleTapImageView;
import com.brabetor.android.signagev2.Helpers.ImageResizer;
import com.brabetor.android.signagev2.R;
import com.brabetor.android.signagev2.domain.Product;
import com.brabetor.android.signagev2.domain.ProductImage;
import com.brabetor.android.signagev2.domain.ProductVideo;
import com.brabetor.android.signagev2.global.Global;

import java.io.File;
import java.util.List;

public class ScreenSlidePageFragment extends Fragment {

    /**
     * The argument key for the page number this fragment represents.
     */
    public static final String ARG_PAGE = "page";
    /**
     * Argument key for the placeholder flag, which is true only when the page number is exactly
     * -1.
     */
    private static final String DUMMY_PAGE = "dummyPage";
    /**
     * When true, the video starts from onCreateView instead of waiting for a visibility change.
     */
    public static final String ARG_PLAY_VIDEO = "playVideo";

    /**
     * The fragment's page number, which is set to the argument value for {@link #ARG_PAGE}.
     */
    private int mPageNumber;
    private Boolean dummyPage = false;
    private LayoutInflater mLayoutInflater;
    /**
     * Holds the ARG_PLAY_VIDEO argument, not a page-position check.
     */
    private Boolean firstSlide = false;

    TextView textProductContent;
    Product product;
    Activity parentActivity = getActivity();
    TextView textProductPrice;

    TextView text1;


    /**
     * Factory method for this fragment class. Constructs a new fragment for the given page number.
     */
    public static ScreenSlidePageFragment create(int pageNumber, List<Product> products, Boolean playVideo) {
        ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();


        if (pageNumber > -1) {
            int size = Math.max(1, products.size());
            if (products.size() > 0) {
                fragment.product = products.get(pageNumber % size);
            }
        }

        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        // Only -1 is marked as a placeholder; other negative numbers get a full layout without a
        // product.
        args.putBoolean(DUMMY_PAGE, pageNumber == -1);
        args.putBoolean(ARG_PLAY_VIDEO, playVideo);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the fragment came from create; with no arguments bundle, getArguments returns
        // null and this line throws.
        mPageNumber = getArguments().getInt(ARG_PAGE);
        dummyPage = getArguments().getBoolean(DUMMY_PAGE);
        firstSlide = getArguments().getBoolean(ARG_PLAY_VIDEO);

        // Kept for inflating the image or video layout inside onCreateView.
        mLayoutInflater = (LayoutInflater) this.getActivity()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // This can be called before the view exists; then nothing happens, and the first slide
        // depends on the firstSlide flag instead.
        View view = getView();

        if (view != null) {
            CustomVideoView videoView = view.findViewById(R.id.videoProduct);

            if (videoView != null) {
                if (isVisibleToUser) {
                    videoView.startWithDelay(1000);
                } else {
                    videoView.pause();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A placeholder page has no view, so later visibility changes find no video to control.
        if (dummyPage) {
            return null;
        }

        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_screen_slide_page, container, false);
        textProductContent = rootView.findViewById(R.id.textProductContent);
        textProductPrice = rootView.findViewById(R.id.textProductPrice);

        LinearLayout mediaContainer = rootView.findViewById(R.id.mediaLayout);

        text1 = rootView.findViewById(android.R.id.text1);

        // The title is shown only when the product's show-title flag is on and it has at least one
        // image; otherwise alpha 0 hides it but keeps its space in the layout.
        if (text1 != null && product != null) {
            List<ProductImage> productImages = product.getProductImages();

            if(product.isShowTitle() && productImages != null && !productImages.isEmpty()) {
                text1.setText(product.getName());
            } else{
                text1.setAlpha(0F);
            }

        }

        if (product != null) {
            // Null content becomes an empty string so fromHtml never receives null.
            Spanned htmlText = Html.fromHtml(product.getContent() != null ? product.getContent() : "");
            textProductContent.setText(htmlText);
            textProductPrice.setText(product.getUnitPrice() + " AED");
        }

        // Content is hidden when it is missing, blank after trimming, or when show-title is off.
        if(product == null || product.getContent() == null || "".equals(product.getContent().trim()) || !product.isShowTitle()){
            textProductContent.setAlpha(0F);
        }

        // The pattern must match the whole price, so "0", "000", "0.0" and "00.00" are hidden,
        // while "0.5", "0.50" and "10" are shown.
        if(product == null || product.getUnitPrice() == null || "".equals(product.getUnitPrice())
                || product.getUnitPrice().matches("^0+?(\\.0+)?$") || !product.isShowTitle()){
            textProductPrice.setAlpha(0F);
        }


        if (product != null) {
            try {
                List<ProductImage> productImages = product.getProductImages();
                List<ProductVideo> videoUrl = product.getVideoUrl();


                // Images take precedence: with at least one image, only the first image is shown
                // and the videos are ignored.
                if (!productImages.isEmpty()) {

                    View mediaView = mLayoutInflater.inflate(R.layout.pager_product_image, container, false);
                    DoubleTapImageView imageView = mediaView.findViewById(R.id.imgProductImg);


                    // The image is decoded with a 500 by 500 size request, and its name is stored
                    // as the view's tag.
                    Bitmap bitmap = ImageResizer.decodeSampledBitmapFromResource(productImages.get(0).getImgName(), 500, 500);
                    imageView.setImageBitmap(bitmap);
                    imageView.setTag(productImages.get(0).getImgName());

                    mediaContainer.addView(mediaView);


                } else if (!videoUrl.isEmpty()) {

                    View mediaView = mLayoutInflater.inflate(R.layout.pager_product_video, container, false);

                    final ProductVideo video = videoUrl.get(0);
                    final ImageView thumbnailView = mediaView.findViewById(R.id.imageView);

                    // The same data-directory path is built for the thumbnail, for playback and
                    // for the later frame grab.
                    String path = Environment
                            .getDataDirectory() + Global.IMG_PATH + video.getUrl();


                    // The thumbnail fills the slot until playback starts.
                    Bitmap bitmap =
                            ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);

                    thumbnailView.setImageBitmap(bitmap);

                    final CustomVideoView videoView = mediaView.findViewById(R.id.videoProduct);
                    videoView.setMediaController(null);
                    // Places the video surface above the window, so it draws over the thumbnail
                    // beneath it.
                    videoView.setZOrderOnTop(true);

                    videoView.setVideoURI(Uri.fromFile(new File
                            (Environment.getDataDirectory() + Global.IMG_PATH + videoUrl.get(0).getUrl())));

                    videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            Log.d("video", "setOnErrorListener ");
                            // Returning true marks the error as handled, so VideoView shows no
                            // error dialog and does not call the completion listener.
                            return true; //true if the method handled the error, false if it didn't. Returning false, or not having an OnErrorListener at all, will cause the OnCompletionListener to be called.
                        }
                    });


                    // CustomVideoView calls this after its start delay. Half a second later, the
                    // thumbnail is cleared and replaced by a frame taken from the video.
                    videoView.listenDelayEvent(new CustomVideoView.CustomDelayEvents() {
                        @Override
                        public void afterDelay(CustomVideoView view) {

                            thumbnailView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The thumbnail is cleared first, so if frame extraction
                                        // fails the slot stays empty rather than showing the old
                                        // thumbnail.
                                        thumbnailView.setImageDrawable(null);
                                        final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                                        File videoFile = new File(Environment
                                                .getDataDirectory() + Global.IMG_PATH + video.getUrl());

                                        ParcelFileDescriptor pfDescriptor =
                                                ParcelFileDescriptor.open(videoFile, ParcelFileDescriptor.MODE_READ_ONLY);
                                        mediaMetadataRetriever.setDataSource(pfDescriptor.getFileDescriptor());

                                        // getFrameAtTime takes microseconds, so the length is
                                        // treated as seconds: a length of 12 requests 12,000,000
                                        // µs, the frame closest to the 12 second mark.
                                        Bitmap frame = mediaMetadataRetriever.getFrameAtTime((long) video.getLength() * 1000000L, MediaMetadataRetriever.OPTION_CLOSEST);
                                        thumbnailView.setImageBitmap(frame);
                                        thumbnailView.invalidate();
                                        mediaMetadataRetriever.release();
                                        pfDescriptor.close();
                                    } catch (Exception e) {

                                    }


                                }
                            }, 500);

                        }

                    });


                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                        }
                    });

                    // Only the slide created with the play flag starts here; other pages start
                    // when setUserVisibleHint reports them visible.
                    if (firstSlide) {
                        videoView.startWithDelay(1000);
                    }
                    mediaContainer.addView(mediaView);
                }

            } catch (NullPointerException e) {
                // A null image or video list, or a missing view, is logged here. The page is still
                // returned with its text and whatever media was added before the failure.
                Log.e("Null", String.valueOf(e.getLocalizedMessage()));
            }
        }

        return rootView;
    }

    /**
     * Returns the page number represented by this fragment object.
     */
    public int getPageNumber() {
        return mPageNumber;
    }

}
