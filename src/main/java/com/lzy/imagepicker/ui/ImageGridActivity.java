/*
 * Runs the picker screen. Once storage read permission is held, a CursorLoader queries MediaStore
 * for picture paths, onLoadFinished fills images, and GridAdapter draws them after an optional
 * camera cell. Grid taps go to onImageClick, which either toggles selectedImages or calls pick,
 * and camera results reach pick through onActivityResult. pick either returns at once through
 * finishWith or shows the crop overlay, whose ok button runs saveCrop and then finishWith. The
 * select limit and camera cell are read from ImagePicker each time they are needed, while the crop
 * box style and size are copied into the view once in onCreate.
 */
package com.lzy.imagepicker.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.R;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.view.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Grid of the device's pictures, newest first, with an optional camera cell. With a select limit
 * of 1 a tap picks the picture at once (through the crop box when ImagePicker.isCrop); otherwise
 * pictures are checked up to the limit and "done" returns them. The answer is RESULT_OK with an
 * ArrayList of ImageItem under ImagePicker.EXTRA_RESULT_ITEMS; a cropped picture is a file in the
 * cache folder "crop".
 */
public class ImageGridActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Permission request codes, told apart in onRequestPermissionsResult; they differ from
     * ImagePicker.REQUEST_CODE_TAKE, which goes through onActivityResult instead.
     */
    private static final int REQUEST_PERMISSION_STORAGE = 1;
    private static final int REQUEST_PERMISSION_CAMERA = 2;
    /**
     * Column count of the grid, also used to make each cell as tall as a column is wide.
     */
    private static final int SPAN_COUNT = 3;
    private ImagePicker imagePicker;
    /**
     * Paths in query order, newest first, rebuilt on each load.
     */
    private final ArrayList<ImageItem> images = new ArrayList<>();
    /**
     * Kept in the order of checking, so an item's index plus one is the number on its badge;
     * ImageItem equality by path lets items from a reload still match.
     */
    private final ArrayList<ImageItem> selectedImages = new ArrayList<>();
    private final GridAdapter adapter = new GridAdapter();
    private TextView btnOk;
    /**
     * Crop overlay; its visibility is the state that onBackPressed checks.
     */
    private View cropLayout;
    private CropImageView cropImageView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_grid);
        imagePicker = ImagePicker.getInstance();
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        btnOk = findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(v -> finishWith(selectedImages));
        // The done button is only needed for multi-select, because a limit of 1 returns on the tap
        // itself.
        btnOk.setVisibility(imagePicker.getSelectLimit() > 1 ? View.VISIBLE : View.GONE);
        // Sets the count text and disables the button before anything is checked.
        updateOk();
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new GridLayoutManager(this, SPAN_COUNT));
        recycler.setAdapter(adapter);

        cropLayout = findViewById(R.id.crop_layout);
        cropImageView = findViewById(R.id.cv_crop_image);
        cropImageView.setFocusStyle(imagePicker.getStyle());
        cropImageView.setFocusWidth(imagePicker.getFocusWidth());
        cropImageView.setFocusHeight(imagePicker.getFocusHeight());
        // Cancel only hides the overlay; the next pick loads a new picture into the view.
        findViewById(R.id.btn_crop_cancel).setOnClickListener(v -> cropLayout.setVisibility(View.GONE));
        findViewById(R.id.btn_crop_ok).setOnClickListener(v -> saveCrop());

        // Without read permission the loader is started later, from onRequestPermissionsResult
        // after a grant; id 0 is the only loader used.
        if (hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            LoaderManager.getInstance(this).initLoader(0, null, this);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_STORAGE);
        }
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial or an empty result, as from an interrupted request, shows the toast whichever
        // permission was asked; a grant resumes the action that asked for it.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, R.string.image_picker_no_permission, Toast.LENGTH_SHORT).show();
        } else if (requestCode == REQUEST_PERMISSION_STORAGE) {
            LoaderManager.getInstance(this).initLoader(0, null, this);
        } else if (requestCode == REQUEST_PERMISSION_CAMERA) {
            imagePicker.takePicture(this, ImagePicker.REQUEST_CODE_TAKE);
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // Projects only the DATA column (the file path), skips rows whose size is 0, and sorts by
        // DATE_ADDED descending so the newest picture comes first.
        return new CursorLoader(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, MediaStore.Images.Media.SIZE + ">0", null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        images.clear();
        if (data != null) {
            // The loader can deliver a cursor that was already read, so it is rewound before the
            // loop; column 0 is DATA, the only projected column.
            data.moveToPosition(-1);
            while (data.moveToNext()) {
                ImageItem item = new ImageItem();
                item.path = data.getString(0);
                images.add(item);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Nothing to release here: images holds path strings, not the cursor.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    }

    private void onCameraClick() {
        // Without camera permission the photo is taken after the grant, in
        // onRequestPermissionsResult.
        if (hasPermission(Manifest.permission.CAMERA)) {
            imagePicker.takePicture(this, ImagePicker.REQUEST_CODE_TAKE);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The photo goes to the file chosen by the last takePicture call; after the media scan it
        // is handled like a single-select tap, so even in multi-select mode it is returned alone,
        // through the crop box when cropping is on.
        if (requestCode == ImagePicker.REQUEST_CODE_TAKE && resultCode == RESULT_OK) {
            File file = imagePicker.getTakeImageFile();
            ImagePicker.galleryAddPic(this, file);
            ImageItem item = new ImageItem();
            item.path = file.getAbsolutePath();
            pick(item);
        }
    }

    private void onImageClick(ImageItem item) {
        // With a limit of 1 or less a tap picks at once. Otherwise a checked item is unchecked,
        // which moves later badges down by one, and an unchecked one is added only below the
        // limit: with a limit of 9 and 9 checked, a tenth tap just shows the toast.
        if (imagePicker.getSelectLimit() <= 1) {
            pick(item);
            return;
        }
        if (selectedImages.contains(item)) {
            selectedImages.remove(item);
        } else if (selectedImages.size() < imagePicker.getSelectLimit()) {
            selectedImages.add(item);
        } else {
            Toast.makeText(this, getString(R.string.image_picker_select_limit, imagePicker.getSelectLimit()), Toast.LENGTH_SHORT).show();
        }
        // The whole grid is redrawn because removing one item renumbers the badges of others.
        adapter.notifyDataSetChanged();
        updateOk();
    }

    private void updateOk() {
        // Shows the count against the limit, for example 2 of 9; disabled while empty, so done
        // never returns an empty list.
        btnOk.setText(getString(R.string.image_picker_done_count, selectedImages.size(), imagePicker.getSelectLimit()));
        btnOk.setEnabled(!selectedImages.isEmpty());
    }

    /**
     * Returns one picture, after the crop box when cropping is on.
     */
    private void pick(ImageItem item) {
        // The preview is loaded at screen size into the crop view, which places the picture again
        // to cover the box whenever its drawable is set.
        if (imagePicker.isCrop()) {
            cropLayout.setVisibility(View.VISIBLE);
            imagePicker.getImageLoader().displayImagePreview(this, item.path, cropImageView,
                    getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        } else {
            ArrayList<ImageItem> picked = new ArrayList<>();
            picked.add(item);
            finishWith(picked);
        }
    }

    /**
     * Saves the crop at the ImagePicker output size and returns it; PNG when the corners of a
     * circle crop are transparent.
     */
    private void saveCrop() {
        // No drawable means the preview has not arrived yet, so ok does nothing.
        if (cropImageView.getDrawable() == null) {
            return;
        }
        Bitmap bitmap = cropImageView.getCropBitmap(imagePicker.getOutPutX(), imagePicker.getOutPutY(), imagePicker.isSaveRectangle());
        // PNG is needed only when the circle's corners are cut out, since JPEG keeps no
        // transparency.
        boolean png = imagePicker.getStyle() == CropImageView.Style.CIRCLE && !imagePicker.isSaveRectangle();
        File dir = new File(getCacheDir(), "crop");
        dir.mkdirs();
        // Written under the app cache folder "crop", named by the current time in milliseconds.
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + (png ? ".png" : ".jpg"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 applies to JPEG; PNG is lossless and ignores it.
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // On a write failure the screen stays open with the overlay shown.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        ImageItem item = new ImageItem();
        item.path = file.getAbsolutePath();
        ArrayList<ImageItem> picked = new ArrayList<>();
        picked.add(item);
        finishWith(picked);
    }

    private void finishWith(ArrayList<ImageItem> picked) {
        Intent data = new Intent();
        // ImageItem is Serializable, so the list travels as a serializable extra.
        data.putExtra(ImagePicker.EXTRA_RESULT_ITEMS, picked);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open crop overlay and only then leaves the screen.
        if (cropLayout.getVisibility() == View.VISIBLE) {
            cropLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also runs when the activity is recreated, for example on rotation, not just when the
        // picker is left.
        imagePicker.getImageLoader().clearMemoryCache();
    }

    /**
     * The camera cell (when ImagePicker.isShowCamera) and then one cell per picture; a checked
     * picture shows its number in the selection.
     */
    private class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * 0 or 1; every picture position is shifted by this offset.
         */
        private int cameraCells() {
            return imagePicker.isShowCamera() ? 1 : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // View type 0 is the camera cell, 1 a picture.
            return position < cameraCells() ? 0 : 1;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            int layout = viewType == 0 ? R.layout.adapter_camera_item : R.layout.adapter_image_list_item;
            // The cell height becomes parent width / SPAN_COUNT, for example 1080 px gives 360 px,
            // and onBindViewHolder reads it back as the thumbnail size.
            View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            // square cells
            view.getLayoutParams().height = parent.getWidth() / SPAN_COUNT;
            // A plain holder, because child views are looked up by id at bind time.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The camera cell only needs its click listener.
            if (getItemViewType(position) == 0) {
                holder.itemView.setOnClickListener(v -> onCameraClick());
                return;
            }
            // With the camera cell shown, position 1 is images[0].
            ImageItem item = images.get(position - cameraCells());
            int size = holder.itemView.getLayoutParams().height;
            ImageView thumb = holder.itemView.findViewById(R.id.iv_thumb);
            imagePicker.getImageLoader().displayImage(ImageGridActivity.this, item.path, thumb, size, size);
            TextView check = holder.itemView.findViewById(R.id.tv_check);
            // indexOf matches by path; the third checked picture shows 3. Visibility is set both
            // ways because cells are recycled.
            int index = selectedImages.indexOf(item);
            check.setVisibility(index < 0 ? View.GONE : View.VISIBLE);
            check.setText(String.valueOf(index + 1));
            holder.itemView.setOnClickListener(v -> onImageClick(item));
        }

        @Override
        public int getItemCount() {
            return cameraCells() + images.size();
        }
    }
}
