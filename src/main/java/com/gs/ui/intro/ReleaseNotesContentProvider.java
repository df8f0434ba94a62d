/*
 * Reads a release-notes text file once in init, and later turns it into one paragraph element per
 * non-blank line when the intro page asks for content. init tries three locations in order: the
 * platform install directory, the user.dir working directory, and a path relative to the process.
 * It keeps the first file it finds as UTF-8 text, or a not-found message if none exists. A read
 * failure is stored in ioError instead. createContent checks ioError first, then empty content,
 * and only then renders lines, so it depends on init having run first.
 */
package com.gs.ui.intro;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.intro.config.IIntroContentProviderSite;
import org.eclipse.ui.intro.config.IIntroXHTMLContentProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReleaseNotesContentProvider implements IIntroXHTMLContentProvider {

    private IIntroContentProviderSite site;
    private String content; // 存储读取的文件内容
    /**
     * Set only when reading throws, including MalformedInputException for bytes that are not valid
     * UTF-8; in that case content stays null.
     */
    private IOException ioError; // 存储读取错误

    @Override
    public void init(IIntroContentProviderSite site) {
        this.site = site;
        
        // 尝试从IDE安装目录读取Release_Note.txt文件
        try {
            Path idePath = getIDEPath();
            Path ideReleasePath = idePath.resolve("Release_Note.txt");
            
            // 检查文件是否存在
            if (Files.exists(ideReleasePath)) {
                // The whole file is read into memory at once, and the return stops the search, so
                // later locations are never consulted once one matches.
                content = Files.readString(ideReleasePath, StandardCharsets.UTF_8);
                return;
            }
            
            // 如果IDE安装目录下不存在，尝试从当前工作目录查找
            Path currentPath = Paths.get(System.getProperty("user.dir"), "Release_Note.txt");
            if (Files.exists(currentPath)) {
                content = Files.readString(currentPath, StandardCharsets.UTF_8);
                return;
            }
            
            // 如果都找不到，尝试相对路径
            Path relativePath = Paths.get("Release_Note.txt");
            if (Files.exists(relativePath)) {
                content = Files.readString(relativePath, StandardCharsets.UTF_8);
                return;
            }
            
            // 如果还是找不到，使用占位文本
            content = "Release_Note.txt文件不存在。\n请确保文件位于IDE安装目录或当前工作目录下。";
            
        } catch (IOException e) {
            // Because content is left null here, createContent shows this message rather than the
            // placeholder.
            this.ioError = e;
            System.err.println("无法读取Release_Note.txt文件: " + e.getMessage());
        }
    }

    @Override
    public void createContent(String id, Element parent) {
        System.err.println("ReleaseNotesContentProvider.createContent() called for id: " + id);
        
        Document doc = parent.getOwnerDocument();
        
        // 如果有错误，显示错误信息
        if (ioError != null) {
            Element errorDiv = doc.createElement("div");
            errorDiv.setAttribute("class", "error-text");
            errorDiv.setTextContent("无法读取Release_Note.txt文件: " + ioError.getMessage());
            parent.appendChild(errorDiv);
            return;
        }
        
        // 如果没有内容，显示占位文本
        if (content == null || content.isEmpty()) {
            Element placeholderDiv = doc.createElement("div");
            placeholderDiv.setAttribute("class", "placeholder-text");
            placeholderDiv.setTextContent("Release Notes文件为空或不存在");
            parent.appendChild(placeholderDiv);
            return;
        }
        
        // 按行分割内容，为每一行创建p元素
        String[] lines = content.split("\\r?\\n");
        for (String line : lines) {
            if (!line.trim().isEmpty()) { // 跳过空行
                Element p = doc.createElement("p");
                p.setTextContent(line);
                parent.appendChild(p);
            }
        }
    }

    /**
     * After dispose, a createContent call without a new init finds both ioError and content null,
     * and so shows the empty placeholder.
     */
    @Override
    public void dispose() {
        site = null;
        content = null;
        ioError = null;
    }
    
    /**
     * 获取IDE安装目录
     * @return IDE安装目录路径
     */
    private Path getIDEPath() {
        try {
            URL installURL = Platform.getInstallLocation().getURL();
            // 使用FileLocator解析为文件URL
            URL fileURL = FileLocator.toFileURL(installURL);
            // 转换为文件路径
            String path = fileURL.getPath();
            // 处理Windows路径（去掉开头的/，处理盘符）
            if (path.startsWith("/") && path.length() > 2 && path.charAt(2) == ':') {
                path = path.substring(1);
            }
            return Paths.get(path);
        } catch (Exception e) {
            System.err.println("获取IDE安装目录失败: " + e.getMessage());
            // 如果获取失败，使用当前工作目录作为后备
            return Paths.get(System.getProperty("user.dir"));
        }
    }

    // Unused methods
    @Override
    public void createContent(String id, PrintWriter out) {
    }

    /**
     * These overloads are required by the interface but left empty, so this provider only
     * contributes through the DOM overload.
     */
    @Override
    public void createContent(String id, Composite parent, FormToolkit toolkit) {
    }
}
