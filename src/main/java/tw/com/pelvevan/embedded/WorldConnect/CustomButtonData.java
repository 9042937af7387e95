/*
 * Holds the values one CustomButton needs, all fixed at construction: an id carried as hidden
 * button text, drawable resources for the button background and the badge, the label text, and the
 * listener that CustomButton runs after a delay on click.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.view.View;

public class CustomButtonData {
	private String id, text;
	private int buttonSelector, badgeImage;
	private View.OnClickListener clickListener;
	
	public CustomButtonData(String id,int buttonSelector, String text, int badgeImage, View.OnClickListener clickListener)
	{
		this.id = id;
		this.buttonSelector = buttonSelector;
		this.text = text; 
		this.badgeImage = badgeImage;
		this.clickListener = clickListener;
	}

	public String getId() {
		return id;
	}

	public int getButtonSelector() {
		return buttonSelector;
	}

	public int getBadgeImage() {
		return badgeImage;
	}

	public View.OnClickListener getClickListener() {
		return clickListener;
	}

	public String getText() {
		return text;
	}
}
