/*
 * Builds Rule objects from rules.xml in the info folder under the local backup directory.
 * loadRules clears the shared rules list, streams the file through a SAX parser whose
 * RuleXmlHandler fills that list, then copies the list into an array. Each rule element starts a
 * new current Rule, filter elements attach criteria to it, and the rule end tag appends it, so
 * only rules closed before any error are kept. loadRules is synchronized because the handler
 * writes into the loader's own list.
 */
package com.solnorel.application.longcube.localbackup.ruleset;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import com.solnorel.application.longcube.AppConfig;
import com.solnorel.util.FileUtil;
import com.solnorel.util.StringUtil;

public class RuleLoader {
    private String infoDirectory = AppConfig.getLocalBackupDir() + File.separator + "info";
    private String ruleFileName = "rules.xml";
    
    /**
     * Filled by RuleXmlHandler during a parse and read back by loadRules; it is cleared at the
     * start of every load, so one call's results never carry into the next.
     */
    ArrayList rules = new ArrayList();
    
    public synchronized Rule[] loadRules() {
        rules.clear();
        
        File file = new File(infoDirectory + File.separator + ruleFileName);
        // No file means no rules: an empty array is returned, not null.
        if (file.exists()) {
            FileReader reader = null;
            try {
                reader = new FileReader(file);
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // External entities and DTDs are not resolved
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                XMLReader xmlReader = factory.newSAXParser().getXMLReader();
                xmlReader.setContentHandler(new RuleXmlHandler());
                xmlReader.parse(new InputSource(reader));
                // The reader is set to null after a normal close, so the finally block is handed
                // an open reader only when an exception skipped the close.
                reader.close();
                reader = null;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                FileUtil.closeQuietly(reader);
            }
        }
        
        Rule[] ruleList = new Rule[rules.size()];
        for (int i = 0; i < rules.size(); i++) {
            ruleList[i] = (Rule)rules.get(i);
        }
        
        return ruleList;
    }
    
    //--------------------------------------------------------------------------------------------------
    class RuleXmlHandler extends DefaultHandler {
        /**
         * The rule being built between its start and end tags; filter elements attach to it, and
         * it is null outside a rule.
         */
        Rule currRule = null;
        
        public void startElement(String namespaceURL, String localName, String qName, Attributes attributes) {
            if (qName.equalsIgnoreCase("rule_list")) { // do nothing
            } else if (qName.equalsIgnoreCase("rule")) {
                // A missing or non-numeric id throws NumberFormatException, which ends the whole
                // parse in loadRules.
                int ruleId = Integer.parseInt(attributes.getValue("id"));
                String ruleName = StringUtil.decode(attributes.getValue("name"));
                String ruleType = attributes.getValue("type");
                String enabled = attributes.getValue("enabled");
                String editable = attributes.getValue("editable");
                String locked = attributes.getValue("locked");
                String systemRule = attributes.getValue("system_rule");
                String applyToAll = attributes.getValue("apply_to_all_folders");
                String inclSub = attributes.getValue("include_sub_folders");
                String fileList = StringUtil.decode(attributes.getValue("file_list")); // Folders are separated by File.pathSeparator
                
                currRule = new Rule(ruleId, ruleName);
                // Boolean.parseBoolean returns true only for "true" in any case, so a missing flag
                // becomes false; enabled="yes" leaves the rule disabled, replacing Rule's default
                // of enabled.
                currRule.setLocked(Boolean.parseBoolean(locked));
                currRule.setEnabled(Boolean.parseBoolean(enabled));
                currRule.setEditable(Boolean.parseBoolean(editable));
                currRule.setSystemRule(Boolean.parseBoolean(systemRule));
                
                // Only "exclude", in any case, makes an exclude rule; a missing or other type
                // becomes an include rule.
                if (ruleType != null && ruleType.equalsIgnoreCase("exclude")) {
                    currRule.setType(Rule.TYPE_EXCLUDE);
                } else {
                    currRule.setType(Rule.TYPE_INCLUDE);
                }
                
                currRule.setApplyToAllFolders(Boolean.parseBoolean(applyToAll));
                // When apply_to_all_folders is true, include_sub_folders and file_list are not
                // read. Otherwise each non-empty token split on File.pathSeparator goes through
                // addFolder, which also maps the "My Documents" label and drops duplicates.
                if (! currRule.isApplyToAllFolders()) {
                    currRule.setIncludeSubFolders(Boolean.parseBoolean(inclSub));
                    if (fileList != null) {
                        StringTokenizer st = new StringTokenizer(fileList, File.pathSeparator);
                        while (st.hasMoreTokens()) {
                            String dir = st.nextToken();
                            currRule.addFolder(dir);
                        }
                    }
                }
            } else if (qName.equalsIgnoreCase("filter")) {
                if (currRule == null) {
                    System.err.println("ERROR: filter not belonging to any rule: " + qName);
                    return;
                }
                
                String filterType = attributes.getValue("type");
                String operatorType = attributes.getValue("op_type");
                String value = attributes.getValue("op_value");
                
                if (filterType == null) {
                    System.err.println("ERROR: filter type is null: " + qName);
                    return;
                }
                
                // op_type is parsed before the filter type is checked, so a missing op_type stops
                // the parse even for an unknown filter type.
                int opType = Integer.parseInt(operatorType);
                if (filterType.equalsIgnoreCase("file_name")) {
                    String caseSensitive = attributes.getValue("case_sensitive");
                    String applyToDir = attributes.getValue("apply_to_folder");
                    
                    FileNameCriterion filter = new FileNameCriterion();
                    filter.setOperator(opType);
                    filter.setPatterns(StringUtil.decode(value));
                    filter.setApplyToFolder(Boolean.parseBoolean(applyToDir));
                    filter.setCaseSensitive(Boolean.parseBoolean(caseSensitive));
                    // Each setter replaces the rule's earlier filter of that kind, so with two
                    // file_name filters only the last is kept.
                    currRule.setNameFilter(filter);
                } else if (filterType.equalsIgnoreCase("file_size")) {
                    // op_value is read as kilobytes here and as milliseconds for modified_date; a
                    // non-numeric value throws and ends the parse.
                    long size = Long.parseLong(value);
                    
                    FileSizeCriterion filter = new FileSizeCriterion();
                    filter.setOperator(opType);
                    filter.setSizeKb(size);
                    currRule.setSizeFilter(filter);
                } else if (filterType.equalsIgnoreCase("modified_date")) {
                    long value1 = Long.parseLong(value);
                    
                    FileDateCriterion filter = new FileDateCriterion();
                    filter.setOperator(opType);
                    filter.setModifiedTime(value1);
                    currRule.setDateFilter(filter);
                } else {
                    System.err.println("ERROR: invalid filter type: " + filterType);
                }
            } else {
                System.err.println("ERROR: not supported element name: " + qName);
            }
        }
        
        public void endElement(String namespaceURL, String localName, String qName) {
            if (qName.equalsIgnoreCase("rule_list")) { // do nothing
            } else if (qName.equalsIgnoreCase("rule")) {
                // Adding on the end tag, not the start tag, means a rule is listed only after all
                // its filters have been attached.
                rules.add(currRule);
                currRule = null;
            } else if (qName.equalsIgnoreCase("filter")) { // do nothing
            } else {
                System.err.println("ERROR: not supported element name: " + qName);
            }
        }
    }
}
