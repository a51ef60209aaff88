/*
 * Holds a project's logo and stylesheet paths, falling back to fixed default paths when unset, and
 * saves them through ProjectThemeEntity.
 */
package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.ProjectThemeEntity;

public class ProjectTheme {
	private String project;

	private String logo;

	private String css;

	/**
	 * A shared theme with no project; save does nothing for it, so it is never persisted.
	 */
	private static ProjectTheme defaultTheme = new ProjectTheme(null);

	public static ProjectTheme getDefault() {
		return defaultTheme;
	}

	public ProjectTheme(String project) {
		this.project = project;
	}

	public String getProject() {
		return project;
	}

	public String getLogo() {
		return logo == null ? "images/logo.png" : logo;
	}

	public String getCss() {
		return css == null ? "css/default.css" : css;
	}

	public void setLogo(String logo) {
		// Null, empty or whitespace-only input clears the value, so getLogo returns the default
		// path again; setCss follows the same rule.
		if (logo == null || logo.trim().length() == 0)
			this.logo = null;
		else
			this.logo = logo;
	}

	public void setCss(String css) {
		if (css == null || css.trim().length() == 0)
			this.css = null;
		else
			this.css = css;
	}

	public void save() throws DBException {
		if (project != null)
			ProjectThemeEntity.save(this);
	}

	// 按位异或还原混淆过的字符串
	private static String decode(String s) {
		char[] cs = s.toCharArray();
		int i = 0;
		do {
			int key;
			switch (i % 5) {
			case 0:
				key = 21;
				break;
			case 1:
				key = 26;
				break;
			case 2:
				key = 38;
				break;
			case 3:
				key = 82;
				break;
			default:
				key = 30;
				break;
			}
			cs[i] = (char) (cs[i] ^ key);
			i++;
		} while (i < cs.length);
		return new String(cs);
	}
}
