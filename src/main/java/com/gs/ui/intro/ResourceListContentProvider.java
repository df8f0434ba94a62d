/*
 * Builds the intro page's list of install-directory resources as an XHTML ul holding a manual PDF,
 * an executable-list text file, a tools folder and an About link. createContent resolves the
 * install directory, then derives each resource's absolute path and whether it exists, and passes
 * both to createResourceLink. createResourceLink turns the path into an intro execute URL that
 * runs OpenFileCommandHandler on that path. Missing resources still get a link, but with an extra
 * missing class and a suffix in the link text. Any exception while building replaces the list with
 * an error div.
 */
package com.gs.ui.intro;

import java.io.File;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.intro.config.IIntroContentProviderSite;
import org.eclipse.ui.intro.config.IIntroXHTMLContentProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 提供资源列表内容的XHTML内容提供者
 */
public class ResourceListContentProvider implements IIntroXHTMLContentProvider {

    private IIntroContentProviderSite site;

    @Override
    public void init(IIntroContentProviderSite site) {
        System.err.println("ResourceListContentProvider.init() called");
        this.site = site;
    }

    @Override
    public void createContent(String id, Element parent) {
        System.err.println("ResourceListContentProvider.createContent() called for id: " + id);
        
        try {
            // 获取IDE安装目录
            String idePath = getIDEPath();
            
            // 构建各个资源的绝对路径
            String manualPath = buildAbsolutePath(idePath, "GS32_Studio用户手册.pdf");
            // The link paths and the existence checks below join the same relative names onto
            // idePath, so each link and its missing flag refer to the same location. Example: an
            // idePath of /opt/ide/ joined with tools gives /opt/ide/tools.
            String toolchainPath = buildAbsolutePath(idePath, "toolchain/IDE全部可执行文件名单.txt");
            String toolsPath = buildAbsolutePath(idePath, "tools");
            
            // 检查文件是否存在
            boolean manualExists = checkFileExists(idePath, "GS32_Studio用户手册.pdf");
            boolean toolchainExists = checkFileExists(idePath, "toolchain/IDE全部可执行文件名单.txt");
            // tools counts as present only when it is a directory, and the two files only when
            // they are regular files, so a folder with the PDF's name would be marked missing.
            boolean toolsExists = checkDirectoryExists(idePath, "tools");
            
            // 获取Document对象用于生成元素
            Document doc = parent.getOwnerDocument();
            
            // 创建列表容器
            Element ul = doc.createElement("ul");
            ul.setAttribute("class", "resource-list");
            
            // 创建资源1: PDF手册
            ul.appendChild(createResourceLink(doc, manualPath, "📄", "GS32_Studio用户手册.pdf", manualExists));
            
            // 创建资源2: TXT名单文件
            ul.appendChild(createResourceLink(doc, toolchainPath, "📝", "IDE全部可执行文件名单.txt", toolchainExists));
            
            // 创建资源3: tools文件夹（使用自定义命令打开文件资源管理器）
            ul.appendChild(createResourceLink(doc, toolsPath, "📁", "第三方工具文件夹", toolsExists, true));
            
            // 创建资源4: IDE Version（使用关于命令触发）
            Element versionLink = doc.createElement("a");
            // Runs the IDE Version command directly, with no existence check or missing marker.
            versionLink.setAttribute("href", "http://org.eclipse.ui.intro/execute?command=org.eclipse.ui.help.about.aboutAction");
            // The About entry gets the plain resource-link class and never the missing suffix,
            // because it points at a command, not a file.
            versionLink.setAttribute("class", "resource-link");
            versionLink.setTextContent("ℹ️ IDE Version界面");
            
            Element versionLi = doc.createElement("li");
            versionLi.appendChild(versionLink);
            ul.appendChild(versionLi);
            
            // The ul is attached to parent only after every item is built, so a failure part-way
            // leaves no partial list, only the error div.
            parent.appendChild(ul);
            
        } catch (Exception e) {
            // The stack trace goes to standard error, and the message is then shown on the page in
            // place of the list.
            System.err.println("ResourceListContentProvider error: " + e.getMessage());
            e.printStackTrace();
            
            // 显示错误信息
            Document doc = parent.getOwnerDocument();
            Element errorDiv = doc.createElement("div");
            errorDiv.setAttribute("class", "error-text");
            // If the exception has no message, string concatenation puts the literal text null
            // into the div.
            errorDiv.setTextContent("加载资源列表时发生错误: " + e.getMessage());
            parent.appendChild(errorDiv);
        }
    }

    /**
     * 创建资源链接元素
     * 
     * @param doc XML文档对象
     * @param href 文件或文件夹路径
     * @param icon 图标（emoji）
     * @param text 显示文本
     * @param exists 资源是否存在
     * @return 列表项元素
     */
    private Element createResourceLink(Document doc, String href, String icon, String text, 
                                       boolean exists) {
        // This short form is used for the two files: isFolder false selects the file-not-found
        // wording for a missing resource.
        return createResourceLink(doc, href, icon, text, exists, false);
    }
    
    /**
     * 创建资源链接元素（完整版本）
     * 
     * @param doc XML文档对象
     * @param href 文件或文件夹路径
     * @param icon 图标（emoji）
     * @param text 显示文本
     * @param exists 资源是否存在
     * @param isFolder 是否为文件夹
     * @return 列表项元素
     */
    private Element createResourceLink(Document doc, String href, String icon, String text, 
                                       boolean exists, boolean isFolder) {
        Element li = doc.createElement("li");
        
        Element a = doc.createElement("a");
        // 将文件路径转换为执行命令的URL
        String commandUrl = toExecuteCommandUrl(href);
        // The path, with % ( ) , = escaped by a leading %, goes inside the parentheses of the
        // command spec, and then the whole spec is URL-encoded. Example: C:\ide\tools gives
        // "com.gs.ui.intro.openFile%28filePath%3DC%3A%5Cide%5Ctools%29".
        a.setAttribute("href", commandUrl);
        // A missing resource gets the class "resource-link missing", and a present one gets just
        // "resource-link".
        a.setAttribute("class", "resource-link" + (exists ? "" : " missing"));
        
        // 构建显示文本
        String linkText = icon + " " + text;
        // A missing resource's text gains a parenthesised suffix whose wording depends on
        // isFolder, so the tools entry reports a missing folder and the other entries report a
        // missing file.
        if (!exists) {
            linkText += " (" + (isFolder ? "文件夹不存在" : "文件不存在") + ")";
        }
        
        a.setTextContent(linkText);
        li.appendChild(a);
        
        return li;
    }
    
    /**
     * 将文件路径转换为执行命令的URL
     * 
     * @param path 文件或文件夹的绝对路径
     * @return 执行命令的URL
     */
    private String toExecuteCommandUrl(String path) {
        // 构建命令参数：com.gs.ui.intro.openFile(filePath=路径)
        String commandSpec = OpenFileCommandHandler.COMMAND_ID + "(" + 
            OpenFileCommandHandler.PARAM_FILE_PATH + "=" + path.replaceAll("[%(),=]", "%$0") + ")";
        
        // URL编码
        return "http://org.eclipse.ui.intro/execute?command=" + 
               URLEncoder.encode(commandSpec, StandardCharsets.UTF_8);
    }

    /**
     * The only field is site, so dispose has nothing else to release.
     */
    @Override
    public void dispose() {
        this.site = null;
    }

    /**
     * 获取IDE安装目录
     * 
     * @return IDE安装目录的绝对路径字符串
     */
    private String getIDEPath() {
        try {
            URL installURL = Platform.getInstallLocation().getURL();
            // 使用FileLocator解析为文件URL
            URL fileURL = FileLocator.toFileURL(installURL);
            // 转换为文件路径
            String path = fileURL.getPath();
            // 处理Windows路径（去掉开头的/，处理盘符）
            if (path.startsWith("/") && path.length() > 2 && path.charAt(2) == ':') {
                // This is the same drive-letter trim used elsewhere, so /C:/ide/ becomes C:/ide/,
                // while Unix paths pass through unchanged.
                path = path.substring(1);
            }
            return path;
        } catch (Exception e) {
            // In the fallback case, every resource is looked up under the working directory
            // instead.
            System.err.println("获取IDE安装目录失败: " + e.getMessage());
            // 如果获取失败，使用当前工作目录作为后备
            return System.getProperty("user.dir");
        }
    }

    /**
     * 构建绝对路径
     * 
     * @param basePath 基础路径（IDE安装目录）
     * @param relativePath 相对路径
     * @return 绝对路径字符串
     */
    private String buildAbsolutePath(String basePath, String relativePath) {
        // File(parent, child) joins the two parts with the platform separator, and getAbsolutePath
        // resolves a relative base against user.dir. Example: on Windows, C:/ide/ joined with
        // toolchain/x.txt gives C:\ide\toolchain\x.txt.
        File file = new File(basePath, relativePath);
        return file.getAbsolutePath();
    }

    /**
     * 检查文件是否存在
     * 
     * @param basePath 基础路径（IDE安装目录）
     * @param relativePath 相对路径
     * @return 如果文件存在返回true，否则返回false
     */
    private boolean checkFileExists(String basePath, String relativePath) {
        File file = new File(basePath, relativePath);
        // Returns true only for a regular file, so a directory at this path counts as missing.
        return file.exists() && file.isFile();
    }

    /**
     * 检查文件夹是否存在
     * 
     * @param basePath 基础路径（IDE安装目录）
     * @param relativePath 相对路径
     * @return 如果文件夹存在返回true，否则返回false
     */
    private boolean checkDirectoryExists(String basePath, String relativePath) {
        File dir = new File(basePath, relativePath);
        // Returns true only for a directory, so a plain file at this path counts as missing.
        return dir.exists() && dir.isDirectory();
    }

    // Unused methods
    @Override
    public void createContent(String id, PrintWriter out) {
    }

    /**
     * These overloads are required by the interface but left empty, so only the DOM overload
     * produces content.
     */
    @Override
    public void createContent(String id, Composite parent, FormToolkit toolkit) {
    }
}
