/*
 * Loads a nested XML configuration into an in-memory tree of Section objects and answers dotted,
 * case-insensitive keys against it. A SAX ConfigHandler builds the tree: each element becomes a
 * Section stored under its parent by its lowercased name, its attributes become lowercased
 * attribute entries, and the document's first element replaces root. A dotted key is resolved from
 * root: every segment before the last dot names a child section, and the final segment names an
 * attribute. Readers compare lastModified with the file and call reload when they differ, while
 * setValueSaving stores StringUtil-encoded values and save writes the tree back breadth-first
 * through a DOM Transformer. Every public method of XmlConfig is synchronized, and the dirty flag
 * lets save skip an unchanged tree.
 */
package com.solnorel.xml;

import com.solnorel.util.FileUtil;
import com.solnorel.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 一个XML配置信息的封装类。注意本类的键都是不区分大小写的。键用点(.)号分隔。
 * 
 */
public class XmlConfig
{

	/**
	 * Timestamp of the file as last read or written. -1 means the file was never read or written,
	 * so the freshness checks in getString and setValueSaving do nothing; 0 marks a failed parse.
	 */
	long lastModified = -1;

	// 文件路径
	String filePath = null;

	// 用于保存配置信息的父目录
	Section root = null;

	// 配置文件的名称，用做根目录的名称
	String name = null;
	
	// 数据是否已经修改过
	boolean dirty = true;

	/**
	 * 用源文件建立一个XmlConfig对象
	 * 
	 * @param sourceFile
	 *            - 文件的全路径名
	 */
	public XmlConfig(String xmlName, String sourceFile)
	{
		// 设定根节点名称
		name = xmlName;
		// Placeholder root that is used when no file exists; a successful parse replaces it with
		// the document's top element, whose name may differ from xmlName.
		root = new Section(name);

		// 处理文件名
		filePath = sourceFile;
		File source = new File(filePath);
		
		FileInputStream fis = null;
		
		try
		{
			// A missing file is not an error: the tree stays empty, dirty stays true and
			// lastModified stays -1, so a later setValue can create the file through save.
			if (source.exists())
			{
				// 解析XML文档
				XMLReader parser = SAXParserFactory.newInstance()
						.newSAXParser().getXMLReader();
				disableExternalEntities(parser);
				ConfigHandler handler = new ConfigHandler();
				parser.setContentHandler(handler);
				fis = new FileInputStream(source);
				// ConfigHandler writes into this instance's root as it parses, so root is already
				// rebuilt when parse returns.
				parser.parse(new InputSource(fis));
				fis.close();
				fis = null;

				// Recording the timestamp only after a full parse means a partly read file is
				// never treated as current.
				lastModified = source.lastModified();
				
				dirty = false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			// the file is read again before it is next used or saved
			lastModified = 0;
		}
		finally
		{
			FileUtil.closeQuietly(fis);
		}
	}
	
	/**
	 * Builds the tree from a stream with no backing file, so filePath stays null: getString never
	 * reloads, setValueSaving returns without changing anything, and reload and save do nothing.
	 */
	public XmlConfig(String xmlName, InputStream is)
	{
		// 设定根节点名称
		name = xmlName;
		root = new Section(name);
		
		try
		{
			// 解析XML文档
			XMLReader parser = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			disableExternalEntities(parser);
			ConfigHandler handler = new ConfigHandler();
			parser.setContentHandler(handler);
			parser.parse(new InputSource(is));
			// After a successful close the local is set to null, so the finally block's
			// closeQuietly call gets null. If parsing fails first, it gets the still-open stream.
			is.close();
			is = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			FileUtil.closeQuietly(is);
		}
	}
	
	/**
	 * Same as the stream constructor but reads characters; the resulting tree is also read-only
	 * through setValue because filePath is null.
	 */
	public XmlConfig(String xmlName, Reader reader)
	{
		// 设定根节点名称
		name = xmlName;
		root = new Section(name);
		
		try
		{
			// 解析XML文档
			XMLReader parser = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			disableExternalEntities(parser);
			ConfigHandler handler = new ConfigHandler();
			parser.setContentHandler(handler);
			parser.parse(new InputSource(reader));
			reader.close();
			reader = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			FileUtil.closeQuietly(reader);
		}
	}

	// 禁止解析外部实体和外部DTD
	private static void disableExternalEntities(XMLReader parser)
	{
		// Turning these off stops the parser from fetching external entities or an external DTD
		// named inside the configuration file.
		String[] features = {
				"http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities",
				"http://apache.org/xml/features/nonvalidating/load-external-dtd" };
		for (int i = 0; i < features.length; i++)
		{
			// Each feature is set in its own try block, so a parser that rejects one feature still
			// gets the others turned off.
			try
			{
				parser.setFeature(features[i], false);
			}
			catch (Exception e)
			{
				// 解析器不支持该特性时忽略
			}
		}
	}

	/**
	 * 通过一个键来获取对应的值
	 * 
	 * @param key -
	 *            键值e.g. root.sub.key1
	 * @return 键值对应的字符串
	 */
	synchronized public String getString(String key)
	{
		// Only file-backed instances can reload. A changed timestamp triggers reload before the
		// lookup, so edits made on disk are seen on the next read.
		if (filePath != null)
		{
			File source = new File(filePath);

			// 判断文件是否被修改过
			if (lastModified != -1 && lastModified != source.lastModified())
				reload();
		}

		// 对所有键值转换成小写
		String lowerKey = key.toLowerCase();

		// 得到键值名称
		String keyValue = lowerKey.substring(lowerKey.lastIndexOf('.') + 1);

		// 查找键值
		Section section = root;
		// Example: "Server.Port" becomes "server.port" with the last dot at 6, so "server" is
		// walked as a section and "port" is read as its attribute. A key without a dot, or one
		// that only starts with a dot, reads an attribute on root itself.
		int lastDotIndex = lowerKey.lastIndexOf('.');

		if (lastDotIndex > 0)
		{
			StringTokenizer keyTokens = new StringTokenizer(lowerKey.substring(
					0, lastDotIndex), ".");
			while (keyTokens.hasMoreTokens())
			{
				String subsection = keyTokens.nextToken();
				Section tempSection = section.getChild(subsection);
				if (tempSection == null)
				{
					// Any missing section on the path gives null, the same result as a missing
					// attribute.
					return null;
				}
				section = tempSection;
			}
		}

		// Values are stored encoded by StringUtil.encode in setValueSaving, so reads decode them
		// here.
		String value = section.getAttribute(keyValue);
		return StringUtil.decode(value);
	}
	
	/**
	 * 通过一个键来获取对应的boolean值
	 * 
	 * @param key -
	 *            键值e.g. root.sub.key1
	 * @return 键值对应的布尔值
	 */
	synchronized public boolean getBoolean(String key)
	{
		String stringValue = getString(key);
		// Boolean.parseBoolean gives false for a null value, so a missing key reads as false, not
		// an error.
		boolean value = Boolean.parseBoolean(stringValue);
		return value;
	}

	/**
	 * 通过一个键来获取对应的整型值
	 * 
	 * @param key -
	 *            键值e.g. root.sub.key1
	 * @return 键值对应的整型值
	 * @throws NumberFormatException
	 */
	synchronized public int getInt(String key) throws NumberFormatException
	{
		String stringValue = getString(key);
		// A missing key is reported as a NumberFormatException, so callers handle absence and bad
		// numbers the same way.
		if (stringValue != null)
			return Integer.parseInt(stringValue);
		throw new NumberFormatException(
				"Value of the following key is null: " + key);
	}

	/**
	 * 通过一个键来获取对应的长整型值
	 * 
	 * @param key -
	 *            键值e.g. root.sub.key1
	 * @return 键值对应的长整型值
	 * @throws NumberFormatException
	 */
	synchronized public long getLong(String key) throws NumberFormatException
	{
		String stringValue = getString(key);
		// Same handling as getInt but parses a long, so values larger than Integer.MAX_VALUE are
		// accepted.
		if (stringValue != null)
			return Long.parseLong(stringValue);
		throw new NumberFormatException(
				"Value of the following key is null: " + key);
	}

	/**
	 * 得到某个键的字符串值
	 * 
	 * @param key -
	 *            键值e.g. root.sub.key1
	 * @return 键值对应的字符串
	 */
	synchronized public String getStringValue(String key)
	{
		return getString(key);
	}

	/**
	 * 确保某个键存在
	 * 
	 * @param key -
	 *            键值e.g. root.sub.key1
	 * @return 字符串是否存在
	 */
	synchronized public boolean hasKey(String key)
	{
		// Unlike getString, every segment, including the last, must name a child section;
		// attribute names do not count, and there is no reload check.
		String lowerKey = key.toLowerCase();
		// 查找键值
		Section section = root;
		StringTokenizer keyTokens = new StringTokenizer(lowerKey, ".");
		while (keyTokens.hasMoreTokens())
		{
			String subsection = keyTokens.nextToken();
			Section tempSection = section.getChild(subsection);
			if (tempSection == null)
			{
				return false;
			}
			section = tempSection;
		}
		// If the loop never moved off root (for example for "" or "..."), the key is treated as
		// absent.
		if (section != root)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * 得到某个节点下所有子节点的名称
	 * 
	 * @param sectionName -
	 *            配置节点名称的父名称 e.g. root.service.sections.*
	 * @return 字符串数组
	 */
	synchronized public String[] getSections(String sectionName)
	{
		String lowerKey = sectionName.toLowerCase();

		// 得到键值名称
		String keyValue = lowerKey.substring(lowerKey.lastIndexOf('.') + 1);

		// 查找键值
		Section section = root;
		int lastdotIndex = lowerKey.lastIndexOf('.');

		if (lastdotIndex > 0)
		{
			StringTokenizer keyTokens;

			// Only the part before the last dot is walked here; the last segment is looked up as a
			// child below.
			keyTokens = new StringTokenizer(lowerKey.substring(0, lastdotIndex), ".");
			while (keyTokens.hasMoreTokens())
			{
				String subsection = keyTokens.nextToken();
				Section tempSection = section.getChild(subsection);
				if (tempSection == null)
				{
					return null;
				}
				section = tempSection;
			}
		}

		// Example: "root.service.sections" walks "root" and "service", then lists the children of
		// "sections". The result is null if the path is missing or the section has no children,
		// never an empty array.
		Section sec = section.getChild(keyValue);
		if (sec == null)
			return null;

		String[] ret = sec.getChildNames();

		return ret;
	}

	/**
	 * 得到根目录的所有子节点名称
	 * 
	 * @return 字符串数组
	 */
	synchronized public String[] getRootSections()
	{
		return root.getChildNames();
	}

	/**
	 * 删除某个键值对
	 * 
	 * @param key -
	 *            要删除的键值
	 */
	synchronized public void removeKey(String key)
	{
		// The tree is marked dirty even when the key is not found, so the next save rewrites the
		// file.
		dirty = true;
		
		String lowerKey = key.toLowerCase();

		// 得到键值名称
		String keyValue = lowerKey.substring(lowerKey.lastIndexOf('.') + 1);

		// 查找键值
		Section section = root;
		int lastdotIndex = lowerKey.lastIndexOf('.');

		if (lastdotIndex > 0)
		{
			StringTokenizer keyTokens;
			keyTokens = new StringTokenizer(lowerKey.substring(0, lastdotIndex), ".");
			while (keyTokens.hasMoreTokens())
			{
				String subsection = keyTokens.nextToken();
				Section tempSection = section.getChild(subsection);
				if (tempSection == null)
				{
					return;
				}
				section = tempSection;
			}
		}

		// The key is already lowercased, which matches how setAttribute stores names.
		section.removeAttribute(keyValue);
	}

	/**
	 * 删除某个子部分
	 * 
	 * @param key -
	 *            要删除的部分名称,包括父部分路径
	 */
	synchronized public void removeSection(String key)
	{
		// Removes a whole subtree; only the parent path is walked, and the final segment names the
		// child section to drop.
		dirty = true;
		
		String lowerKey = key.toLowerCase();

		// 得到键值名称
		String keyValue = lowerKey.substring(lowerKey.lastIndexOf('.') + 1);

		// 查找键值
		Section section = root;
		int lastdotIndex = lowerKey.lastIndexOf('.');

		if (lastdotIndex > 0)
		{
			StringTokenizer keyTokens;
			keyTokens = new StringTokenizer(lowerKey.substring(0, lastdotIndex),
					".");
			while (keyTokens.hasMoreTokens())
			{
				String subsection = keyTokens.nextToken();
				Section tempSection = section.getChild(subsection);
				if (tempSection == null)
				{
					return;
				}
				section = tempSection;
			}
		}

		section.removeChild(keyValue);
	}

	/**
	 * 设置某个键的值
	 * 
	 * @param key -
	 *            键名称
	 * @param value -
	 *            键值
	 */
	synchronized public void setValue(final String key, final String value)
	{
		setValueSaving(key, value, true);
	}
	
	synchronized public void setValueSaving(final String key, final String value, final boolean bSaving)
	{
		// Instances built from a stream or reader have no file, so the value is not stored at all.
		if (filePath == null)
			return;
		
		dirty = true;
		
		String realValue = value;
		// A null value is stored as an encoded empty string, so a later getString returns the
		// decoded empty value rather than null.
		if (realValue == null)
			realValue = "";
		
		// The on-disk version is reloaded first when it changed, so this write is applied on top
		// of external edits instead of overwriting them with a stale tree.
		File source = new File(filePath);

		// 判断文件是否被修改过
		if ( source.exists() && lastModified != -1 && lastModified != source.lastModified())
		{
			reload();
		}

		String encodedValue = StringUtil.encode(realValue);
		String lowerKey = key.toLowerCase();

		// 得到键值名称
		String keyValue = lowerKey.substring(lowerKey.lastIndexOf('.') + 1);

		// 查找键值
		Section section = root;
		int lastdotIndex = lowerKey.lastIndexOf('.');

		// 如果有子层
		if (lastdotIndex > 0)
		{
			StringTokenizer keyTokens;
			keyTokens = new StringTokenizer(lowerKey.substring(0, lastdotIndex), ".");
			while (keyTokens.hasMoreTokens())
			{
				String subsection = keyTokens.nextToken();
				Section tempSection = section.getChild(subsection);
				// Unlike the read path, missing sections are created on the way down. For example,
				// "a.b.c" on an empty tree creates sections a and b and sets attribute c on b.
				if (tempSection == null)
				{
					tempSection = new Section(subsection);
					section.addChild(tempSection);
				}
				section = tempSection;
			}
		}

		// 设定键值
		section.setAttribute(keyValue, encodedValue);

		// save writes only when dirty, which was set above, so every call with bSaving true
		// rewrites the file.
		if (bSaving) 		// 是否每次都保存
			save();
	}
	
	// 内部类，配置文件SAX解析
	class ConfigHandler extends DefaultHandler
	{
		/**
		 * Holds the chain of open elements; the top is the parent of the next element that starts.
		 */
		Stack stack = new Stack();

		Section current = null;

		@Override
		public void startElement(String uri, // The Namespace URI, or the empty
												// string if the element has no
												// Namespace URI
				String local, // The local name (without prefix), or the empty
								// string if Namespace processing is not being
								// performed.
				String qName, // The qualified name(with prefix), or the empty
								// string if qualified names are not available.
				Attributes atts) // The attributes attached to the element. If
									// there are no attributes, it shall be an
									// empty Attributes object.
		{
			// The section keeps the element's name as written; only its key in the parent map and
			// its attribute names are lowercased.
			Section child = new Section(qName);
			int anum = atts.getLength();
			for (int i = 0; i < anum; i++)
			{
				String key = atts.getQName(i);
				// The value is fetched by qualified name, the same name used as the attribute key.
				String value = atts.getValue(key);
				child.setAttribute(key, value);
			}

			// An empty stack means this is the document element, so it replaces root and the
			// xmlName placeholder is discarded.
			if (stack.empty())
			{
				// 是根节点
				root = child;
			}
			else
			{
				// 将本节点设置为父亲节点的孩子
				Section parent = (Section) stack.peek();
				parent.addChild(child);

			}

			// 增加至堆栈中
			stack.push(child);
		}

		@Override
		public void endElement(String uri, String local, String qName)
		{
			// 返回上一层节点
			Section current = (Section) stack.peek();
			// The stack is popped only when the closing name matches the open section, compared
			// case-insensitively; otherwise a message is printed and the stack is left as it is.
			if (current.getName().equalsIgnoreCase(qName))
			{
				stack.pop();
			}
			else
			{
				System.err.println("ERROR: element tags not in pair - " + qName + " <->" + current.getName());
			}
		}
	}

	/**
	 * One node of the configuration tree. Children and attributes are maps keyed by lowercased
	 * name, so a later element or attribute with the same name in different case replaces the
	 * earlier one.
	 */
	class Section
	{
		// 名字
		String name = "";

		// 子节点
		HashMap children = new HashMap();

		// 属性
		HashMap attributes = new HashMap();

		// 构造函数
		public Section(String secName)
		{
			name = secName;
		}

		// 得到名称
		public String getName()
		{
			return name;
		}

		// 增加一个子节点
		synchronized public void addChild(Section sec)
		{
			// The stored key is lowercased so lookups with lowercased key segments find it, while
			// getName keeps the original case for save.
			String name = sec.getName().toLowerCase();
			children.put(name, sec);
		}

		// 删除一个子节点
		synchronized public void removeChild(String name)
		{
			// The name is used as given; callers in this class pass it already lowercased.
			children.remove(name);
		}

		// 返回所有子节点
		synchronized public Section[] getChildren()
		{
			// Children come back in the sorted order of their keys, which fixes the element order
			// that save writes. The result is null when there are no children.
			String[] names = getChildNames();
			if (names != null)
			{
				Section[] sections = new Section[names.length];
				for (int i = 0; i < names.length; i++)
				{
					sections[i] = (Section) children.get(names[i]);
				}
				return sections;
			}
			else
			{
				return null;
			}
		}

		// 返回所有子节点的名称
		synchronized public String[] getChildNames()
		{
			// The result is a sorted copy of the current keys, or null when the map is empty,
			// never an empty array.
			ArrayList temp = new ArrayList();
			Set keys = children.keySet();
			for (Iterator iter = keys.iterator(); iter.hasNext();)
			{
				String name = (String) iter.next();
				temp.add(name);
			}
			int num = temp.size();
			if (num > 0)
			{
				String[] names = new String[num];
				for (int i = 0; i < num; i++)
				{
					names[i] = (String) temp.get(i);
				}
				Arrays.sort(names);
				return names;
			}
			else
			{
				return null;
			}
		}

		// 返回一个子节点
		synchronized public Section getChild(String secName)
		{
			return (Section) children.get(secName);
		}

		synchronized public String getAttribute(String key)
		{
			return (String) attributes.get(key);
		}

		synchronized public void removeAttribute(String key)
		{
			attributes.remove(key);
		}

		synchronized public void setAttribute(String key, String value)
		{
			// Attribute names are lowercased on write, but getAttribute and removeAttribute look
			// them up as given, so callers must pass lowercase names.
			key = key.toLowerCase();
			attributes.put(key, value);
		}

		synchronized public String[] getAttributeNames()
		{
			ArrayList temp = new ArrayList();
			Set keys = attributes.keySet();
			for (Iterator iter = keys.iterator(); iter.hasNext();)
			{
				String name = (String) iter.next();
				temp.add(name);
			}
			int num = temp.size();
			if (num > 0)
			{
				String[] names = new String[num];
				for (int i = 0; i < num; i++)
				{
					names[i] = (String) temp.get(i);
				}
				Arrays.sort(names);
				return names;
			}
			else
			{
				return null;
			}
		}
	}

	/**
	 * Ties a tree section to the DOM element being built for it, so save's queue can carry both
	 * together.
	 */
	class NodeElementPair
	{
		Section section = null;

		Element element = null;

		public NodeElementPair(Section sec, Element e)
		{
			section = sec;
			element = e;
		}

		public Section getSection()
		{
			return section;
		}

		public Element getElement()
		{
			return element;
		}
	}

	/**
	 * 重新读入配置文件
	 *  
	 */
	public synchronized void reload()
	{
		// Reload applies only to file-backed instances.
		if (filePath == null)
			return;

		FileInputStream fr = null;

		new Section(name);
		// The current tree is kept because ConfigHandler replaces root as soon as parsing starts.
		// It is restored if the parse fails, so a broken file leaves the last good tree in place.
		Section oldRoot = root;

		try
		{
			// 解析XML文档
			XMLReader parser = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			disableExternalEntities(parser);
			ConfigHandler handler = new ConfigHandler();
			parser.setContentHandler(handler);
			File source = new File(filePath);
			
			// If the file has been deleted, nothing changes and the in-memory tree stays as it is.
			if (source.exists())
			{
				fr = new FileInputStream(source);
				parser.parse(new InputSource(fr));

				fr.close();
				fr = null;

				lastModified = source.lastModified();
				
				dirty = false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			root = oldRoot;
			
			if (fr != null)
			{
				try
				{
					fr.close();
					fr = null;
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
			}
		}
		finally
		{
			FileUtil.closeQuietly(fr);
		}
	}
	
	/**
	 * 保存配置文件
	 */
	public synchronized void save()
	{
		if (filePath == null)
			return;
		
		// Skipping clean trees avoids touching the file and its timestamp when nothing changed
		// since the last load or save.
		if (dirty == false)
			return;

		Document doc = null;

		// 定义队列
		ArrayList queue = new ArrayList();

		FileOutputStream fos = null;
		
		try
		{
			// 构建XML文档
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			
			// 增加根节点
			Element rootElem = doc.createElement(root.getName());
			// The document element takes root's stored name, which after a parse is the original
			// top element's name.
			doc.appendChild(rootElem);

			// 将根节点加入队列
			queue.add(new NodeElementPair(root, rootElem));

			// 逐渐扩展，直至将所有儿子加载完毕
			while (queue.size() > 0)
			{
				// 调出队首
				NodeElementPair pair = (NodeElementPair) queue.get(0);
				// Taking from the front makes this a breadth-first walk: all children of a section
				// get their elements before any grandchild is handled.
				queue.remove(0);
				Section cs = pair.getSection();
				Element currentElement = pair.getElement();

				// 增加所有属性
				String[] attrnames = cs.getAttributeNames();
				if (attrnames != null)
				{
					for (int k = 0; k < attrnames.length; k++)
					{
						// Attribute values are written as stored, meaning still encoded by
						// StringUtil.encode, so a reload reads back the same encoded form.
						currentElement.setAttribute(attrnames[k], cs.getAttribute(attrnames[k]));
					}
				}

				// 增加所有孩子
				Section[] children = cs.getChildren();

				// 逐一加入
				if (children != null)
				{
					for (int i = 0; i < children.length; i++)
					{
						// Each child element is attached to its parent right away and queued so
						// its own attributes and children are filled in later.
						Element newElement = doc.createElement(children[i].getName());

						currentElement.appendChild(newElement);

						queue.add(new NodeElementPair(children[i], newElement));
					}
				}
			}

			// 输出文件
			Transformer transformer = TransformerFactory.newInstance()
					.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// Asks for four-space indentation through the output property used by Apache-based
			// transformers.
			transformer.setOutputProperty(
					"{http://xml.apache.org/xslt}indent-amount", "4");
			File file = new File(filePath);
			
			File parentFile = file.getParentFile();
			// Missing parent directories are created so a configuration can be saved to a path
			// that does not exist yet.
			if (parentFile != null && (parentFile.exists() == false))
			{
				parentFile.mkdirs();
				
			}
			
			if (!file.exists())
			{
				file.createNewFile();
			}

			fos = new FileOutputStream(file);
			transformer.transform(new DOMSource(doc), new StreamResult(fos));
			fos.close();
			fos = null;

			// Storing the new timestamp stops the next getString or setValueSaving from treating
			// this write as an outside change and reloading it.
			lastModified = file.lastModified();
			
			dirty = false;
		}
		catch (Exception e)
		{
			// On failure dirty stays true, so a later save tries again.
			e.printStackTrace();
		}
		finally
		{
			FileUtil.closeQuietly(fos);
		}
		
	}

}
