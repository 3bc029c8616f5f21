/*
 * Holds one badge row as three strings (the badge's name, its image reference and a display name),
 * each readable and replaceable through a getter and setter pair.
 */
package test.mytestbuddy.anatomy;

public class BadgesData {
	private String BadgeName;
	private String BadgeImage;
	private String DisplayName;

	/**
	 * Stores the three values as given, with no check for null or empty text.
	 */
	public BadgesData(String BadgeName, String BadgeImage, String DisplayName) {
		this.BadgeName = BadgeName;
		this.BadgeImage = BadgeImage;
		this.DisplayName = DisplayName;
	}

	public void setBadgeName(String BadgeName) {
		this.BadgeName = BadgeName;
	}

	public String getBadgeName() {
		return BadgeName;
	}

	public void setBadgeImage(String BadgeImage) {
		this.BadgeImage = BadgeImage;

	}

	public String getBadgeImage() {
		return BadgeImage;
	}

	public void setDisplayName(String DisplayName) {
		this.DisplayName = DisplayName;
	}

	public String getDisplayName() {
		return DisplayName;
	}

}
