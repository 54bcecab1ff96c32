/*
 * Writes the full rule list to rules.xml in the "info" folder under AppConfig.getLocalBackupDir(),
 * rebuilding the file on each call. It builds a DOM with a rule_list root and one rule element per
 * rule, with flags as attributes and up to three filter children for name, size and modified-date
 * criteria, then writes it indented through a Transformer. Failures show a Swing error dialog
 * instead of being thrown.
 */
package com.solnorel.application.longcube.localbackup.ruleset;

import com.solnorel.application.longcube.AppConfig;
import com.solnorel.application.longcube.localbackup.LocalizedStrings;
import com.solnorel.util.FileUtil;
import com.solnorel.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RuleStore
{
    private String directory = null;

    private String fileName = null;

    public RuleStore()
    {
        // The path is fixed when the store is created.
        directory = AppConfig.getLocalBackupDir() + File.separator + "info";
        fileName = "rules.xml";
    }
    public synchronized void saveRules(Rule[] rules)
    {
        File outputFile = new File(directory + File.separator + fileName);
        // Parent folders and an empty file are created only when the file is missing. If creation
        // fails, a dialog is shown and the method still goes on to write.
        if (!outputFile.exists())
        {
            File dir = outputFile.getParentFile();
            if (dir != null)
            {
                if (!dir.exists())
                {
                    dir.mkdirs();
                }
            }
            try
            {
                outputFile.createNewFile();
            } 
            catch (IOException ex2)
            {
                JOptionPane.showMessageDialog(null,LocalizedStrings.localize("Failed_to_create_new_rule_file_colon_")+outputFile.getAbsolutePath(),LocalizedStrings.localize("error"),JOptionPane.ERROR_MESSAGE);
            }
        }
        Document doc = null;
        Element root = null;
        FileOutputStream out = null;
        try
        {
            DocumentBuilderFactory docBF = DocumentBuilderFactory.newInstance();
            DocumentBuilder docB = docBF.newDocumentBuilder();
            doc = (Document) docB.newDocument();
            root = doc.createElement("rule_list");
            doc.appendChild(root);
            // A null array writes an empty rule_list element.
            if (rules != null)
            {
                Element ruleNode = null;
                for (int i = 0;i < rules.length;i = i + 1)
                {
                    ruleNode = doc.createElement("rule");
                    root.appendChild(ruleNode);
                    ruleNode.setAttribute("id", Integer.toString(rules[i].getId()));
                    // Free-text values go through StringUtil.encode; ids, booleans and numbers are
                    // written as plain strings.
                    ruleNode.setAttribute("name", StringUtil.encode(rules[i].getName()));
                    ruleNode.setAttribute("locked", Boolean.toString(rules[i].isLocked()));
                    ruleNode.setAttribute("system_rule", Boolean.toString(rules[i].isSystemRule()));
                    // Any type other than 1, including 2, is written as "exclude".
                    if (rules[i].getType() == 1)
                    {
                        ruleNode.setAttribute("type", "include");
                    } 
                    else
                    {
                        ruleNode.setAttribute("type", "exclude");
                    }
                    ruleNode.setAttribute("enabled", Boolean.toString(rules[i].isEnabled()));
                    ruleNode.setAttribute("editable", Boolean.toString(rules[i].isEditable()));
                    ruleNode.setAttribute("apply_to_all_folders", Boolean.toString(rules[i].isApplyToAllFolders()));
                    ruleNode.setAttribute("include_sub_folders", Boolean.toString(rules[i].isIncludeSubFolders()));
                    ruleNode.setAttribute("file_list", StringUtil.encode(rules[i].joinFolderPaths()));
                    FileNameCriterion nameCriterion = rules[i].getNameFilter();
                    FileSizeCriterion sizeCriterion = rules[i].getSizeFilter();
                    FileDateCriterion dateCriterion = rules[i].getDateFilter();
                    Element filterNode = null;
                    // A missing criterion writes no filter element. All three kinds share the
                    // element name "filter" and are told apart by their type attribute.
                    if (nameCriterion != null)
                    {
                        filterNode = doc.createElement("filter");
                        filterNode.setAttribute("type", "file_name");
                        filterNode.setAttribute("case_sensitive", Boolean.toString(nameCriterion.isCaseSensitive()));
                        filterNode.setAttribute("apply_to_folder", Boolean.toString(nameCriterion.isApplyToFolder()));
                        filterNode.setAttribute("op_type", Integer.toString(nameCriterion.getOperator()));
                        filterNode.setAttribute("op_value", StringUtil.encode(nameCriterion.joinPatterns()));
                        ruleNode.appendChild(filterNode);
                    }
                    if (sizeCriterion != null)
                    {
                        filterNode = doc.createElement("filter");
                        filterNode.setAttribute("type", "file_size");
                        filterNode.setAttribute("op_type", Integer.toString(sizeCriterion.getOperator()));
                        // Size is written as a KB count and the date as the long from
                        // getModifiedTime.
                        filterNode.setAttribute("op_value", Long.toString(sizeCriterion.getSizeKb()));
                        ruleNode.appendChild(filterNode);
                    }
                    if (dateCriterion != null)
                    {
                        filterNode = doc.createElement("filter");
                        filterNode.setAttribute("type", "modified_date");
                        filterNode.setAttribute("op_type", Integer.toString(dateCriterion.getOperator()));
                        filterNode.setAttribute("op_value", Long.toString(dateCriterion.getModifiedTime()));
                        ruleNode.appendChild(filterNode);

                    }
                }
            }
            // Use a Transformer for output
            out = new FileOutputStream(outputFile);
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Plain INDENT adds line breaks, and this property sets each nesting level to four
            // spaces.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(out);
            transformer.transform(source, result);
            out.close();
            // Clearing out after close lets the finally block skip it. On an exception,
            // closeQuietly closes the stream instead.
            out = null;
        } 
        catch (Exception ex)
        {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(null,outputFile.getAbsolutePath()+": "+ex.getMessage(),LocalizedStrings.localize("error"),JOptionPane.ERROR_MESSAGE);
        } 
        finally
        {
            FileUtil.closeQuietly(out);
        }
    }
}
