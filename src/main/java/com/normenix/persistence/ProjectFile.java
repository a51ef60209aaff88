/*
 * Loads a named project's setup from classpath resources into persistent entities: groups, users,
 * fields, access, assignment and workflow. create runs createGroup, createPerson and createProject
 * in that order, and the last two read properties resources under "projects/". createProjectXml
 * and createPersonXml read the same kinds of data from projects/project.xml and
 * projects/persons.xml instead. Each section fills an entity obtained from the Project, Persons or
 * Group singletons and then saves it. A missing resource is logged as a warning and its section is
 * skipped, and IO or parse errors are logged, while a DBException from a save reaches the caller.
 */
package com.normenix.persistence;

import com.normenix.bean.Access;
import com.normenix.bean.Assignment;
import com.normenix.bean.FieldBase;
import com.normenix.bean.FieldID;
import com.normenix.bean.FieldSet;
import com.normenix.bean.Group;
import com.normenix.bean.Person;
import com.normenix.bean.Persons;
import com.normenix.bean.Project;
import com.normenix.bean.Schema;
import com.normenix.bean.Workflow;
import com.normenix.util.ClassLoaderUtil;
import com.normenix.util.InfoException;
import com.normenix.util.StringUtil;
import com.normenix.util.XmlDomParser;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class populates a given project file
 * from the file system into the entity.
 */
public class ProjectFile extends DatabaseEntity
{
	/**
	 * Project identifier, checked by SanityChecker before use and embedded in every resource path,
	 * e.g. "demo" reads projects/demo_fields.properties; the XML variant also requires
	 * project.xml's root id to equal it.
	 */
	private String projectFileName;
	/**
	 * Compared against the type attribute of state elements in createProjectXml to choose the
	 * transition-list branch.
	 */
	private static final String emptyString = "";

	public ProjectFile(String p_project_file_name)
	{
		super();
		projectFileName = p_project_file_name;
	}

	/**
	 * A DBException from an earlier step propagates and stops the later steps, so persons are
	 * never written if the group save fails.
	 */
	public void create() throws DBException, InfoException
	{
		createGroup();
		createPerson();
		createProject();
	}

	public void createProject() throws DBException, InfoException
	{
		Project project = Project.getInstance(projectFileName);
		SanityChecker checker = new SanityChecker();

		// An invalid name logs the checker's message and returns before any resource is read or
		// any entity is saved.
		if (!checker.isOK(projectFileName))
		{
			Log.error
				("Invalid project name " + projectFileName + checker.getMessage());
			return;
		}
		else
		{
			// The literal prefix is exactly 63 characters long, so insert(63, name) appends the
			// name at its end, e.g. "demo" gives "...and workflow) demo".
			Log.info
				(new StringBuffer("Creating the project (fields, access, assignment and workflow) ").
				insert(63, projectFileName).toString());
		}

		// fields
		Properties properties = new Properties();
		ClassLoader classLoader = ClassLoaderUtil.getClassLoader();
		String fields = "projects/" + projectFileName + "_fields.properties";
		InputStream fieldInStream = classLoader.getResourceAsStream(fields);

		if (fieldInStream == null)
		{
			Log.warn("Project file not found: " + fields);
		}
		else
		{
			try
			{
				// The same Properties object serves all four files, so it is cleared before each
				// load to keep keys from an earlier file out of this section.
				properties.clear();
				properties.load(fieldInStream);
				FieldSet fieldSet = project.getFieldSet();
				fieldSet.clearBase();
				// Walks every numeric field id in range; ids with no name are gaps and are
				// skipped, and a field whose property is missing or blank gets no values.
				for (int x = FieldID.MIN; x <= FieldID.MAX; x++)
				{
					String fieldName = FieldID.getName(x);
					if (fieldName == null)
						continue;
					String value = properties.getProperty(fieldName);

					if (value == null)
						continue;

					if (!(value.trim().length() > 0))
						continue;

					// Each element of the split value is stored with its array index as its
					// position, e.g. three values get positions 0, 1 and 2.
					String[] v = StringUtil.makeArray(value);

					for (int c = 0; c < v.length; c++)
					{
						fieldSet.put(fieldName, v[c], c, null, null, null, null);
					}
				}

				FieldBase fieldBase = project.getFieldBase();
				fieldBase.clear();

				// A second pass over the same ids reads optional "<name>.label" keys from the same
				// file, e.g. "category.label"; blank labels are not set.
				for (int x = FieldID.MIN; x <= FieldID.MAX; x++)
				{
					String fieldName = FieldID.getName(x);
					if (fieldName == null)
						continue; // non-existent fields

					/* label
					 */
					String label = properties.getProperty(fieldName + ".label");
					if (label != null && label.trim().length() > 0)
						fieldBase.setLabel(fieldName, label);

				}

				// Runs only after both passes; an IOException from load skips this save too.
				project.save();

				Log.info("Fields created");
			}
			catch (IOException ioe)
			{
				Log.error(ioe);
			}
			finally
			{
				if (fieldInStream != null)
				{
					try
					{
						fieldInStream.close();
					}
					catch (IOException ioe)
					{
					}
				}
			}
		}
		project.getFieldOrder();

		Log.info("Creating the access");

		// access
		String acc = "projects/" + projectFileName + "_access.properties";
		InputStream accessInStream = classLoader.getResourceAsStream(acc);

		if (accessInStream == null)
		{
			Log.warn("Project file not found: " + acc);
		}
		else
		{
			try
			{
				properties.clear();
				properties.load(accessInStream);
				Access access = project.getAccess();
				// Every key is copied with its raw value, unlike the assignment and workflow
				// sections, which trim their values.
				Enumeration e = properties.propertyNames();
				while (e.hasMoreElements())
				{
					String key = (String) e.nextElement();
					access.put(key, properties.getProperty(key));
				}
				access.save();
				Log.info("Access created");
			}
			catch (IOException ioe)
			{
				Log.error(ioe);
			}
			finally
			{
				if (accessInStream != null)
				{
					try
					{
						accessInStream.close();
					}
					catch (IOException ioe)
					{
					}
				}
			}
		}

		Log.info("Creating the assignment");

		// assignment
		String ass =
			"projects/" + projectFileName + "_assignment.properties";
		InputStream assignmentInStream = classLoader.getResourceAsStream(ass);

		if (assignmentInStream == null)
		{
			Log.warn("Project file not found: " + ass);
		}
		else
		{
			try
			{
				properties.clear();
				properties.load(assignmentInStream);
				Assignment assignment = project.getAssignment();
				// The properties format always assigns by the category field; only the XML variant
				// can name another field.
				assignment.setFieldName("category");
				Enumeration e = properties.propertyNames();
				while (e.hasMoreElements())
				{
					String key = (String) e.nextElement();
					// Values are trimmed, so trailing whitespace kept by Properties.load does not
					// reach the assignment.
					assignment.put(key, properties.getProperty(key).trim());
				}
				assignment.save();
				Log.info("Assignment created");
			}
			catch (IOException ioe)
			{
				Log.error(ioe);
			}
			finally
			{
				if (assignmentInStream != null)
				{
					try
					{
						assignmentInStream.close();
					}
					catch (IOException ioe)
					{
					}
				}
			}
		}

		Log.info("Creating the workflow");

		// workflow
		String wf = "projects/" + projectFileName + "_workflow.properties";
		InputStream workflowInStream = classLoader.getResourceAsStream(wf);

		if (workflowInStream == null)
		{
			Log.warn("Project file not found: " + wf);
			// Without a workflow file the method ends here; the earlier sections have already been
			// saved.
			return;
		}

		try
		{
			properties.clear();
			properties.load(workflowInStream);
			Workflow workflow = project.getWorkflow();
			Enumeration e = properties.propertyNames();
			while (e.hasMoreElements())
			{
				String key = ((String) e.nextElement()).trim();
				String value = (properties.getProperty(key)).trim();

				// Every key must contain a dot: the part before the first dot selects the kind of
				// entry and the rest is the name, e.g. "state.open" stores under "open"; a key
				// without a dot makes substring throw StringIndexOutOfBoundsException, which this
				// block does not catch.
				int pos = key.indexOf('.');
				String prefix = key.substring(0, pos);

				// The integer passed to workflow.put tells the kinds apart: 1 for state lists, 2
				// for a single assign value, 3 for group lists, the same codes the XML variant
				// uses. Prefixes match case-insensitively, and keys with any other prefix are
				// ignored.
				if (Schema.STATE.equalsIgnoreCase(prefix))
				{
					workflow.put(
						key.substring(pos + 1),
						1,
						StringUtil.makeArray(value));
				}
				else if ("assign".equalsIgnoreCase(prefix))
				{
					workflow.put(
						key.substring(pos + 1),
						2,
						value);
				}
				else if ("group".equalsIgnoreCase(prefix))
				{
					workflow.put(
						key.substring(pos + 1),
						3,
						StringUtil.makeArray(value));
				}
			}
			workflow.save();
			Log.info("Workflow created");
		}
		catch (IOException ioe)
		{
			Log.error(ioe);
		}
		finally
		{
			if (workflowInStream != null)
			{
				try
				{
					workflowInStream.close();
				}
				catch (IOException ioe)
				{
				}
			}
		}
	}

	public void createPerson() throws DBException, InfoException
	{
		Log.info("Creating the users");

		Persons persons = Persons.getInstance();

		Properties properties = new Properties();
		String persons_properties = "projects/persons.properties";
		InputStream personInStream =
			ClassLoaderUtil.getClassLoader().getResourceAsStream(persons_properties);

		if (personInStream == null)
		{
			Log.warn("Project file not found: " + persons_properties);
		}
		else
		{
			try
			{
				properties.clear();
				properties.load(personInStream);
				Enumeration e = properties.propertyNames();
				while (e.hasMoreElements())
				{
					// The property key is the username; the value holds five semicolon-separated
					// fields in the order group, password, full name, email, default project.
					String name = (String) e.nextElement();
					// an empty field (no full name, no e-mail) keeps its place as a blank token
					StringTokenizer st = new StringTokenizer
						(properties.getProperty(name).replace(";", "; "), ";");
					// For example "dev;pw;;a@x;demo" becomes "dev; pw; ; a@x; demo", giving five
					// tokens whose third trims to an empty full name; a value with fewer than five
					// fields makes nextToken throw NoSuchElementException, and extra fields are
					// ignored.
					Person p = new Person();
					p.setUsername(name);
					p.setGroup((st.nextToken()).trim());
					p.hashPassword(st.nextToken().trim()); /* hashing password */
					p.setFullname(st.nextToken().trim());
					p.setEmail(st.nextToken().trim());
					p.setDefaultProject(st.nextToken().trim());
					try
					{
						// Each person is saved before being added to Persons; a DBException is
						// logged and rethrown, so persons already saved stay saved, the rest of
						// the file is skipped and finally still closes the stream.
						p.save();
						persons.add(p);
					}
					catch (DBException dbe)
					{
						Log.warn(dbe);
						throw dbe;
					}
				}
				Log.info("Users created");
			}
			catch (IOException ioe)
			{
				Log.error(ioe);
			}
			finally
			{
				if (personInStream != null)
				{
					try
					{
						personInStream.close();
					}
					catch (IOException ioe)
					{
					}
				}
			}
		}
	}

	public void createProjectXml() throws DBException, InfoException
	{
		Project project = Project.getInstance(projectFileName);
		SanityChecker checker = new SanityChecker();
		if (!checker.isOK(projectFileName))
		{
			Log.error
				("Invalid project name " + projectFileName + checker.getMessage());
			return;
		}
		Log.info("Creating the project from project.xml");

		Document document = null;
		String projXmlName = "projects/project.xml";
		try
		{
			document = XmlDomParser.getDocument(projXmlName);
		}
		catch (Exception e)
		{
			Log.error(e);
		}
		// Covers both a parse that threw, already logged as an error, and a getDocument that
		// returned null.
		if (document == null)
		{
			Log.warn("Project file not found: " + projXmlName);
			return;
		}

		Element root = document.getDocumentElement();
		String xmlProject = root.getAttribute("id");
		// A project.xml whose root id differs from this project is ignored entirely, so that file
		// serves only one project at a time.
		if (!projectFileName.equals(xmlProject))
		{
			Log.warn("project.xml is for another project: " + xmlProject);
			return;
		}

		String name = root.getAttribute("name");
		project.setName(name);

		FieldSet fieldSet = project.getFieldSet();
		fieldSet.clearBase();
		FieldBase fieldBase = project.getFieldBase();
		fieldBase.clear();

		NodeList fieldNodeList = document.getElementsByTagName("field");
		if (fieldNodeList == null)
			return;
		for (int i = 0; i < fieldNodeList.getLength(); i++)
		{
			Element name_node = (Element) fieldNodeList.item(i);
			String field_name = name_node.getAttribute("id");

			// Field ids that isValidField rejects are skipped without a warning.
			if (project.isValidField(field_name))
			{
				String label = XmlDomParser.getElementData(name_node, "label");
				if (label != null && label.trim().length() > 0)
				{
					fieldBase.setLabel(field_name, label);
				}

				// A missing or non-numeric type attribute makes parseInt throw
				// NumberFormatException, which is swallowed, leaving the default of 1.
				int fieldtype = 1;
				try
				{
					fieldtype = Integer.parseInt
						(name_node.getAttribute("type"));
				}
				catch (Exception e)
				{
				}
				fieldBase.setType(field_name, fieldtype);

				// Only type 0 fields take listed values; each value element is stored at its index
				// j, so a value with no data leaves a gap in positions rather than renumbering the
				// rest.
				if (fieldtype == 0)
				{
					NodeList valueNodeList =
						name_node.getElementsByTagName("value");
					if (valueNodeList == null || valueNodeList.getLength() == 0)
						continue;
					for (int j = 0; j < valueNodeList.getLength(); j++)
					{
						Element value_node = (Element) valueNodeList.item(j);
						String fieldValue =
							XmlDomParser.getElementData(value_node);
						if (fieldValue != null)
						{
							fieldSet.put(
								field_name, fieldValue, j, null, null, null, null);
						}
					}
				}
			} // valid field
		}

		// Saved once, after every field element has been handled.
		project.save();
		Log.info("Fields created");
		project.getFieldOrder();
		Log.info("Creating the access");

		Access access = project.getAccess();
		// getElementsByTagName matches at any depth, so group children inside state elements are
		// visited too; those with no user descendants are skipped below.
		NodeList groupNodeList = document.getElementsByTagName("group");
		if (groupNodeList != null)
		{
			for (int i = 0; i < groupNodeList.getLength(); i++)
			{
				Element g_node = (Element) groupNodeList.item(i);
				String group_name = g_node.getAttribute("id");
				if (group_name == null)
					continue;
				NodeList u_nodeList = g_node.getElementsByTagName("user");
				if (u_nodeList == null || u_nodeList.getLength() == 0)
					continue;
				for (int j = 0; j < u_nodeList.getLength(); j++)
				{
					Element name_node = (Element) u_nodeList.item(j);
					String user_name = XmlDomParser.getElementData(name_node);
					if (user_name != null)
					{
						access.put(user_name, group_name);
					}
				}
			}
		}
		access.save();
		Log.info("Access created");

		Log.info("Creating the assignment");

		Assignment assignment = project.getAssignment();
		// The root's assignment attribute names the field to assign by; absent or empty falls back
		// to category, as in the properties format.
		String fieldName = root.getAttribute("assignment");
		if (fieldName == null || fieldName.length() == 0)
			fieldName = "category";
		assignment.setFieldName(fieldName);
		NodeList personNodeList = document.getElementsByTagName("assign");
		if (personNodeList != null)
		{
			for (int i = 0; i < personNodeList.getLength(); i++)
			{
				Element p_node = (Element) personNodeList.item(i);
				String fieldValue = XmlDomParser.getElementData(p_node, "value");
				String person = XmlDomParser.getElementData(p_node, "user");
				// An assign element missing either its value or its user is skipped.
				if (fieldValue != null && person != null)
				{
					assignment.put(fieldValue, person);
				}
			}
		}
		assignment.save();
		Log.info("Assignment created");

		Log.info("Creating the workflow");

		Workflow workflow = project.getWorkflow();
		NodeList stateNodeList = document.getElementsByTagName("state");
		if (stateNodeList != null)
		{
			for (int i = 0; i < stateNodeList.getLength(); i++)
			{
				Element s_node = (Element) stateNodeList.item(i);
				String state_attribute = s_node.getAttribute("type");
				// The type attribute picks one of three kinds of state entry, stored under the
				// same codes 1, 2 and 3 as the properties format; any other type is ignored.
				if (emptyString.equals(state_attribute))
				{
					String state = XmlDomParser.getElementData(s_node, "name");
					NodeList forLsNodeList = s_node.getElementsByTagName("next");
					if (state == null || forLsNodeList == null || forLsNodeList.getLength() == 0)
						continue;
					ArrayList list = new ArrayList();
					for (int j = 0; j < forLsNodeList.getLength(); j++)
					{
						Element forls_node = (Element) forLsNodeList.item(j);
						String forls = XmlDomParser.getElementData(forls_node);
						if (forls != null)
						{
							list.add(forls);
						}
					}
					// A state whose next elements all lack text is not written.
					if (!list.isEmpty())
					{
						workflow.put
							(state,
							1,
							(String[]) list.toArray(new String[0]));
					}
				}
				else if ("assign".equals(state_attribute))
				{
					// Assign-type entries read the state from a child named by Schema.STATE and
					// store the user under code 2.
					String state = XmlDomParser.getElementData(s_node, Schema.STATE);
					String user =
						XmlDomParser.getElementData(s_node, "user");
					workflow.put
						(state,
						2,
						user);
				}
				else if ("group".equals(state_attribute))
				{
					// Group-type entries are keyed by the group child and store the allow list
					// under code 3.
					String state = XmlDomParser.getElementData(s_node, "group");
					NodeList forListNodeList = s_node.getElementsByTagName("allow");
					if (state == null || forListNodeList == null || forListNodeList.getLength() == 0)
						continue;
					ArrayList list = new ArrayList();
					for (int j = 0; j < forListNodeList.getLength(); j++)
					{
						Element forlist_node = (Element) forListNodeList.item(j);
						String forlist = XmlDomParser.getElementData(forlist_node);
						if (forlist != null)
						{
							list.add(forlist);
						}
					}
					if (!list.isEmpty())
					{
						workflow.put
							(state,
							3,
							(String[]) list.toArray(new String[0]));
					}
				}
			}
		} // workflow
		// Saved even when the document has no state elements.
		workflow.save();
		Log.info("Workflow created");
	} // end of create project xml

	/**
	 * Mirrors createPerson, reading each person's fields from named child elements instead of a
	 * semicolon list.
	 */
	public void createPersonXml() throws DBException, InfoException
	{
		Log.info("Creating the users");
		Persons persons = Persons.getInstance();
		Document document = null;
		String personXmlName = "projects/persons.xml";
		try
		{
			document = XmlDomParser.getDocument(personXmlName);
		}
		catch (Exception e)
		{
			Log.error(e);
		}
		if (document == null)
		{
			Log.warn("Project file not found: " + personXmlName);
			return;
		}

		NodeList nodeList = document.getElementsByTagName("person");
		if (nodeList == null)
			return;
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			Element element = (Element) nodeList.item(i);

			String username = XmlDomParser.getElementData(element, "username");
			String password = XmlDomParser.getElementData(element, "password");
			String group = XmlDomParser.getElementData(element, "group");
			String full_name =
				XmlDomParser.getElementData(element, "fullname");
			String email = XmlDomParser.getElementData(element, "email");
			String def_proj =
				XmlDomParser.getElementData(element, "project");

			Person p = new Person();
			p.setUsername(username);
			p.setGroup(group);
			p.hashPassword(password); /* hashing password */
			p.setFullname(full_name);
			p.setEmail(email);
			p.setDefaultProject(def_proj);

			try
			{
				// Same save-then-add order as createPerson: a failing save is logged and rethrown,
				// leaving the persons before it saved.
				p.save();
				persons.add(p);
			}
			catch (DBException dbe)
			{
				Log.warn(dbe);
				throw dbe;
			}
		}
		Log.info("Users created");
	}

	public void createGroup() throws DBException, InfoException
	{
		Log.info("Creating the groups");
		Group group = Group.getInstance();
		// The group list is fixed in code rather than read from a resource; reload receives it and
		// save persists it.
		String[] groups = new String[] { "admin", "project_admin", "developer", "guest, guest" };
		group.reload(groups);
		group.save();
		Log.info("Groups created");
	}

	/**
	 * XOR-decodes a string constant with a repeating five-value key.
	 * The first character is always processed.
	 */
	private static String decrypt(String s)
	{
		char[] chars = s.toCharArray();
		int length = chars.length;
		int i = 0;
		do
		{
			int key;
			// The key is chosen by index modulo 5, e.g. index 7 takes the case 2 key and index 5
			// wraps back to case 0.
			switch (i % 5)
			{
				case 0:
					key = 115;
					break;
				case 1:
					key = 120;
					break;
				case 2:
					key = 14;
					break;
				case 3:
					key = 68;
					break;
				default:
					key = 62;
					break;
			}
			// XOR with the same key sequence is its own inverse, so applying this method twice
			// returns the input.
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		while (i < length);
		return new String(chars);
	}
}
