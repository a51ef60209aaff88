/*
 * Holds an issue being edited as a form: a map from field id to trimmed string values, plus
 * per-field cross-link maps, the CC list, an attachment and a few flags. A form is built either
 * from a project, taking its field defaults for a new issue, or from an issue through set(Issue),
 * which copies fields, links, trail text and mail recipients. Link edits go through
 * getOrCreateLinks, and updateIssueLinks writes them back into an issue. matches identifies a form
 * by its generated id, issue id and project id together.
 */
package com.normenix.bean;

import com.normenix.util.ArrayUtil;
import com.normenix.util.DateFormater;
import com.normenix.util.Field;
import com.normenix.util.IdGenerator;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class IssueForm implements Schema, Serializable
{
	
	public static final String AUTO_ASSIGNMENT = "auto";

	/**
	 * Field id to value; set stores values trimmed and removes the key on null, while set(Issue)
	 * puts issue values directly and may store nulls.
	 */
	private HashMap values;

	private String formId;

	private int issueId;

	/**
	 * Field id to a sorted map of link key to Issue; either adopted by reference from the issue's
	 * crosslink map or built here by getOrCreateLinks.
	 */
	private HashMap links;

	private String[] cc;
	
	private String currentObjectField;

	private int index = -1;

	/**
	 * True when the link maps exist only in this form: created by getOrCreateLinks, or copied into
	 * a form for a new issue (id 0).
	 */
	private boolean linksInFormOnly = false;

	private Attachment attachment;
	
	private int lockCount;
	
	private HashSet noEmailToResponsible;

	private int copiedByUser = -1;

	/**
	 * Transient, so the project is not serialized with the form.
	 */
	private transient Project project;

	/**
	 * For a new issue (id 0): copies each field's default, then setDefaults overwrites responsible
	 * and the state.
	 */
	public IssueForm(Project project)
	{
		this(project, 0);
		String[] fields = project.getFields();
		for (int i = 0; i < fields.length; i++)
		{
			String fid = fields[i];
			Field f = project.getField(fid);
			// Mandatory menu and user fields stay empty, as do fields with no raw default.
			if ((f.isMandatory() && (f.isMenuField() || f.isUserField()))
					|| f.getRawDefault() == null)
				continue; // skip
			values.put(fid, f.getDefault());
		}

		// special treatment for default values
		setDefaults(project);
	}

	public IssueForm(Issue issue)
	{
		this(issue.getProject(), issue.getId());
		set(issue);
	}

	/**
	 * A new form id is generated for every instance. The no_email and no_cc presets go through
	 * set, which trims them; set(Issue) later tests only whether these keys are present.
	 */
	public IssueForm(Project project, int issueId)
	{
		formId = IdGenerator.getId();

		this.project = project;
		this.issueId = issueId;
		values = new HashMap();

		// special treatment for email defaults
		if (project.isNoEmailByDefault())
		{
			set("no_email", " ");
		}
		
		if (Boolean.TRUE.equals(project.getEnableDefaultNotSendCCMail()))
		{
			set("no_cc", " ");
		}
	}

	public boolean matches(String formId, String projectId, int issueId)
	{
		return this.formId.equals(formId) && this.issueId == issueId
				&& getProjectId().equals(projectId);
	}

	public String getId()
	{
		return formId;
	}

	public int getIssueId()
	{
		return issueId;
	}

	public String getProjectId()
	{
		return project.getId();
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	/**
	 * A null field id returns null without touching the map.
	 */
	public String get(String fieldId)
	{
		if (fieldId == null)
			return null;
		return (String) values.get(fieldId);
	}

	public void set(String fieldId, String value)
	{
		if (value != null)
		{
			values.put(fieldId, value.trim());
		}
		else
		{
			values.remove(fieldId);
		}
	}

	public Attachment getAttachment()
	{
		return attachment;
	}

	public void setAttachment(Attachment attachment)
	{
		this.attachment = attachment;
	}

	public String[] getCC()
	{
		return cc;
	}

	public void setCC(String[] cc)
	{
		this.cc = cc;
	}
	
	public Field[] getCCFields(Set emails){
		return getCCFields(emails, null);
	}
	
	/**
	 * With users and a CC list, returns two fields: the users left after ArrayUtil.remove drops
	 * the CC entries, and the CC entries themselves, each with display texts. A CC entry that has
	 * no text in allUsers falls back to the Persons display. Otherwise returns allUsers with a
	 * null second element.
	 */
	public Field[] getCCFields(Set emails, String format){
		Field allUsers = project.getAccess()
				.getAllUsers(emails, null, format, true);
		if (allUsers != null && !allUsers.isEmpty() && cc != null
				&& cc.length != 0)
		{
			String[] cur, cur1;
			cur = ArrayUtil.remove(allUsers.getValue(), this.cc);
			cur1 = new String[cur.length];
			for (int i = 0; i < cur1.length; i++)
				cur1[i] = allUsers.getText(cur[i]);
			String[] clone = new String[this.cc.length];
			Persons persons = Persons.getInstance();
			for (int i = 0; i < clone.length; i++)
			{
				String text = allUsers.getText(this.cc[i]);
				if (text == null)
					text = persons.getDisplay(this.cc[i]);
				clone[i] = text;
			}
			return new Field[]{new Field(null, cur, cur1), new Field(null, this.cc, clone)};
		}
		return new Field[]{allUsers, null};
	}

	public void set(Issue issue)
	{
		// form is empty or holds only one or two preset keys
		boolean mailDisabled = values.isEmpty()
				|| (values.size() == 1 && (values.containsKey("no_email") || values.containsKey("no_cc")))
				|| (values.size() == 2 && values.containsKey("no_email") && values.containsKey("no_cc"));

		values.put("synopsis", issue.get("synopsis"));

		// Custom fields are copied only when the issue has an edit value, so existing defaults
		// survive.
		for (int i = 0; i < CUSTOM_FIELDS; i++)
		{
			String fid = FieldID.getName(i);
			String value = issue.getEdit(fid);
			if (value != null)
			{
				values.put(fid, value);
			}
		}

		setIssueLinkMap(issue);

		for (int i = 0; i < TRAIL_FIELDS.length; i++)
		{
			String field = TRAIL_FIELDS[i];
			values.put(field, issue.get(field));
		}

		// Id 0 means the issue is being copied into a new one, so it gets defaults instead of the
		// source's responsible and CC.
		if (issue.getId() == 0)
		{
			setDefaults(project);
		}
		else
		{
			values.put("responsible", issue.get("responsible"));
			// Before any other field was filled, the CC value comes from the issue's default
			// rather than its current CC.
			if (mailDisabled)
				values.put("cc", issue.getDefault("cc"));
			else
				values.put("cc", issue.get("cc"));
		}

		// copy trails
		Trail[] trails;
		// When copying, all trails are merged into one detail text. The first detail goes in as
		// is; each later one is preceded by a dashed separator line and "Full Name(author), date:
		// ".
		if (issue.getId() == 0 && (trails = issue.getTrailArray()) != null
				&& trails.length > 0)
		{
			// tag, date, comment
			StringBuffer buffer = new StringBuffer();
			Access access = project.getAccess();
			for (int i = 0; i < trails.length; i++)
			{
				Trail trail = trails[i];
				if (i > 0)
				{
					String tag = trail.get("author");
					buffer.append('\n').append('\n').append(
							"----------------").append('\n').append(
							access.getFullname(tag)).append('(').append(tag)
							.append(')').append(',').append(' ').append(
							DateFormater.formatEdit(new Date(trail.getDate())))
							.append(':').append(' ');
				}
				buffer.append(trail.get("detail"));
			}
			values.put("detail", buffer.toString());
		}
		if (issue.getId() == 0 && links != null)
			linksInFormOnly = true;

		// Audit fields are numbered from 1. On a copy that is not carried over and not
		// mail-disabled, multi-select fields and text fields other than user fields are skipped.
		for (int i = 1; i <= CUSTOM_AUDIT_FIELDS; i++)
		{
			String fid = "audit_" + i;

			if (!Trail.isFieldCarryOver(i) && !mailDisabled
					&& issue.getId() == 0)
			{
				Field field = project.getField(fid);
				if (field.isMultiSelectField())
					continue;
				if (field.isTextField() && !field.isUserField())
					continue;
			}
			String value = issue.getEdit(fid);
			if (value != null)
			{
				values.put(fid, value);
			}
		}

		values.put("to", issue.getBase("to"));
		values.put("bcc", issue.getBase("bcc"));
		values.put("parent", issue.getBase("parent"));
		values.put("originator", issue.getOriginalAuthor());
		cc = issue.getCC();
		
		copiedByUser = issue.getCopiedByUser();
	}

	/**
	 * Responsible is set to "auto" only when the project does not make it mandatory; the state
	 * always becomes the project's new state.
	 */
	private void setDefaults(Project project)
	{
		if (!project.isFieldMandatory("responsible"))
			values.put("responsible", "auto");
		values.put(STATE, project.getNewState());
	}

	public String getCurrentObjectField()
	{
		return currentObjectField;
	}
	
	public void setCurrentObjectField(String currentObjectField)
	{
		this.currentObjectField = currentObjectField;
	}
	public Map getLinks(String fieldId)
	{
		return links != null ? (Map) links.get(fieldId) : null;
	}

	/**
	 * Joins the keys with commas in the set's iteration order into the field value, for example
	 * {3, 7} gives "3,7". A placeholder Issue of the field's object type is added only for keys
	 * not yet linked. The link map is created before the object-field check, so a non-object field
	 * still gets an empty entry.
	 */
	public void addLinks(String fieldId, Set keys)
	{
		if (fieldId == null || keys == null || keys.isEmpty())
			return;
		Map linkMap = getOrCreateLinks(fieldId);
		Field field = project.getField(fieldId);
		if (!field.isObjectField())
			return;
		String objectId = field.getObjectId();
		StringBuffer buffer = null;
		for (Iterator it = keys.iterator(); it.hasNext();)
		{
			Object key = it.next();
			if (buffer == null)
			{
				buffer = new StringBuffer();
			}
			else
			{
				buffer.append(',');
			}
			buffer.append(key);
			if (!linkMap.containsKey(key))
			{
				linkMap.put(key, new Issue(objectId));
			}
		}
		if (buffer != null)
		{
			values.put(fieldId, buffer.toString());
		}
	}

	/**
	 * A null link is replaced by an empty Issue of the field's object type; for a non-object field
	 * nothing is added.
	 */
	public void addLink(String fieldId, Integer key, Issue link)
	{
		if (fieldId == null || key == null)
			return;
		Map linkMap = getOrCreateLinks(fieldId);

		if (link == null)
		{
			Field field = project.getField(fieldId);
			if (!field.isObjectField())
				return;
			String objectId = field.getObjectId();
			link = new Issue(objectId);
		}
		linkMap.put(key, link);
	}

	public void deleteLinks(String fieldId, Set keys)
	{
		Map links = getLinks(fieldId);
		if (links != null)
			links.keySet().removeAll(keys);
	}

	public void updateIssueLinks(Issue issue)
	{
		// Compared by identity: when setIssueLinkMap adopted the issue's own map, nothing is
		// copied back.
		if (links != null && links != issue.getCrosslinkMap())
		{
			for (Iterator it = links.keySet().iterator(); it.hasNext();)
			{
				String fieldId = (String)it.next();
				issue.addLinks(fieldId, getLinks(fieldId));
			}
		}
	}

	/**
	 * Acts only while no links are set. It adopts the issue's map by reference and writes each
	 * non-empty field's link keys, comma-joined, into the values.
	 */
	public void setIssueLinkMap(Issue issue)
	{
		if (links == null)
		{
			links = issue.getCrosslinkMap();
			if (links != null)
			{
				for (Iterator it = links.keySet().iterator(); it.hasNext();)
				{
					String key = (String) it.next();
					Map map = getLinks(key);
					if (map == null || map.isEmpty())
						continue;
					StringBuffer buffer = null;
					for (Iterator it1 = map.keySet().iterator(); it1.hasNext();)
					{
						Object objId = it1.next();
						if (buffer == null)
						{
							buffer = new StringBuffer();
						}
						else
						{
							buffer.append(',');
						}
						buffer.append(objId);
					}
					if (buffer != null)
					{
						values.put(key, buffer.toString());
					}
				}
			}
		}
	}

	public boolean isLinksInFormOnly()
	{
		return linksInFormOnly;
	}

	public int getLockCount()
	{
		return lockCount;
	}

	public void setLockCount(int lockCount)
	{
		this.lockCount = lockCount;
	}

	public boolean getNoEmailToResponsible(String fieldId)
	{
		return noEmailToResponsible != null
				&& noEmailToResponsible.contains(fieldId);
	}

	/**
	 * The set is created only when the first field is flagged.
	 */
	public void setNoEmailToResponsible(String fieldId, boolean noEmail)
	{
		if (noEmail)
		{
			if (noEmailToResponsible == null)
			{
				noEmailToResponsible = new HashSet();
			}
			noEmailToResponsible.add(fieldId);
		}
		else if (noEmailToResponsible != null)
		{
			noEmailToResponsible.remove(fieldId);
		}
	}

	public int getCopiedByUser()
	{
		return copiedByUser;
	}

	/**
	 * Creating the top-level map marks the links as form-only; each field gets its own sorted map
	 * from Crosslink.
	 */
	private Map getOrCreateLinks(String fieldId)
	{
		if (links == null)
		{
			links = new HashMap();
			linksInFormOnly = true;
		}
		Map map = (Map) links.get(fieldId);
		if (map == null)
		{
			map = Crosslink.createSortedMap();
			links.put(fieldId, map);
		}
		return map;
	}
	/**
	 * XORs each character with a key chosen by its position modulo 5 and returns the result as a
	 * new string.
	 */
	private static String decodeString(String str) {
		char[] ch = str.toCharArray();
		int len = ch.length;
		int i = 0;
		
		do {
			
			//perform XOR 
			int key = 0;
			switch(i % 5) {
				case 0:
					key = 'F';
					break;
				case 1:
					key = 127;
					break;
				case 2:
					key = 'T';
					break;
				case 3:
					key = 'K';
					break;
				default:
					key = 41;
			}
			ch[i] = (char)(ch[i] ^ key);
			i++;
		} while (i < len);
		
		return new String(ch);
	}
	
}
