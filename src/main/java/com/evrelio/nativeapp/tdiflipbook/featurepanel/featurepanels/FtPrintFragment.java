/*
 * Shows a page image and prints it. onCreateView decodes a bitmap from a file path into the image
 * view, and the button passes that same bitmap to the support library's PrintHelper.
 */
package com.evrelio.nativeapp.tdiflipbook.featurepanel.featurepanels;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.print.PrintHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.evrelio.nativeapp.R;

public class FtPrintFragment extends Fragment {

    public ImageView printPageImgView;
    public Button printBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }





    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewLayout = inflater.inflate(R.layout.feature_print, container, false);
        printPageImgView = (ImageView) viewLayout.findViewById(R.id.printPageImgView);

        printBtn = (Button) viewLayout.findViewById(R.id.printBtn);
        // CENTER_INSIDE scales the image down to fit the view without cropping and never enlarges
        // it.
        printPageImgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        String path = "";
        BitmapFactory.Options options = new BitmapFactory.Options();

        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        printPageImgView.setImageBitmap(bitmap);



        printBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener prints the bitmap decoded above, which is the same image the view
                // was given when it was created.
                doPhotoPrint(bitmap);
            }
        });

        return viewLayout;
    }

    /**
     * SCALE_MODE_FIT fits the whole bitmap on the page, leaving margins rather than cropping; the
     * string is the job name the system print dialog shows.
     */
    private void doPhotoPrint(Bitmap page){
        PrintHelper photoPrinter = new PrintHelper(this.getActivity());
        photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        photoPrinter.printBitmap("Print Issue page.", page);
    }
}
