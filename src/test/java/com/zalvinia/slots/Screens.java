/*
 * Dumps an activity's visible view tree to standard output and renders its decor view to a PNG
 * file named after the screen. The dump recurses through view groups, printing class, resource id,
 * bounds and any text, indented by depth.
 */
package com.zalvinia.slots;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** What the launch classes show: the visible view tree as text and a PNG under target/screens. */
public class Screens {

	public static void show(Activity activity, String name) throws Exception {
		// Runs pending main-looper work so layout is done before measuring and drawing.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + name + ": " + activity.getClass().getName());
		print(root, "");
		File out = new File("target/screens/" + name + ".png");
		out.getParentFile().mkdirs();
		// Bitmap.createBitmap rejects a zero width or height, so an unlaid-out view still gets a
		// 1×1 image.
		Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (OutputStream os = new FileOutputStream(out)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("== wrote " + out);
	}

	private static void print(View view, String indent) {
		// Hidden and gone views are dropped together with their whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Only positive ids are looked up; views without an id print none.
		String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		// Bounds are left, top, right and bottom relative to the parent view.
		System.out.println(indent + view.getClass().getSimpleName() + id + " [" + view.getLeft() + "," + view.getTop()
				+ "," + view.getRight() + "," + view.getBottom() + "]" + text);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				print(group.getChildAt(i), indent + "  ");
		}
	}
}
