/*
 * Renders the configured SDKs on the intro page as a list of links, each of which opens that SDK's
 * folder through OpenFileCommandHandler. init takes a snapshot of the SDK name list from
 * DefaultSDK and of the selected SDK name from DefaultPreferences, keeping any exception in
 * initError. createContent then shows an error div, an empty-list placeholder, or one li per SDK
 * with its name, version, a current badge for the selected SDK and a missing marker when the
 * folder is absent. Each folder location passes through resolveEclipseHome to expand path
 * variables before it becomes an execute URL.
 */
package com.gs.ui.intro;

import com.gs.ui.preferences.DefaultPreferences;
import com.gs.ui.preferences.DefaultSDK;

import java.io.File;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.intro.config.IIntroContentProviderSite;
import org.eclipse.ui.intro.config.IIntroXHTMLContentProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 提供SDK列表内容的XHTML内容提供者
 */
public class SDKListContentProvider implements IIntroXHTMLContentProvider {

    private IIntroContentProviderSite site;
    private List<String> sdkList;
    private String currentSdkName;
    /**
     * When set, this takes precedence over everything else in createContent.
     */
    private Exception initError;

    @Override
    public void init(IIntroContentProviderSite site) {
        this.site = site;
        
        // 尝试加载SDK列表，捕获异常但不抛出
        try {
            // Only the name list and the selected name are read here. Versions and folder
            // locations are fetched per SDK inside createContent, so those reflect the state at
            // render time.
            sdkList = DefaultSDK.getListSDK();
            currentSdkName = DefaultPreferences.getInstance().getPreferenceSDKName();
        } catch (Exception e) {
            initError = e;
            System.err.println("加载SDK列表失败: " + e.getMessage());
            // 打印堆栈跟踪以便调试
            e.printStackTrace();
            // 设置为空列表，让createContent显示错误信息而不是崩溃
            sdkList = Collections.emptyList();
            // The fields are left non-null, although createContent returns on initError before it
            // reads them.
            currentSdkName = "";
        }
    }

    @Override
    public void createContent(String id, Element parent) {
        System.err.println("SDKListContentProvider.createContent() called for id: " + id);
        
        Document doc = parent.getOwnerDocument();
        
        // 如果有初始化错误，显示错误信息
        if (initError != null) {
            Element errorDiv = doc.createElement("div");
            errorDiv.setAttribute("class", "error-text");
            errorDiv.setTextContent("加载SDK列表失败: " + initError.getMessage());
            parent.appendChild(errorDiv);
            return;
        }

        // This also covers a null list, for example after dispose or when init never ran.
        if (sdkList == null || sdkList.isEmpty()) {
            Element placeholderDiv = doc.createElement("div");
            placeholderDiv.setAttribute("class", "placeholder-text");
            placeholderDiv.setTextContent("暂无SDK");
            parent.appendChild(placeholderDiv);
            return;
        }

        // 创建列表容器
        Element ul = doc.createElement("ul");

        // 获取IPathVariableManager
        IPathVariableManager pathVariableManager = ResourcesPlugin.getWorkspace().getPathVariableManager();

        // 遍历每个SDK创建列表项
        for (String sdkName : sdkList) {
            // 获取SDK版本
            String version = DefaultSDK.getInstance().getSDKVersion(sdkName);
            
            // 获取文件夹路径（可能包含路径变量）
            String folderPathRaw = DefaultSDK.getGS32_SDK_LOC(sdkName);
            
            // 解析路径变量
            IPath folderPath = resolveEclipseHome(pathVariableManager, folderPathRaw);
            // An unset location makes resolveEclipseHome return null, which gives an empty path
            // here, then a "#" href, and a missing marker.
            String folderAbsolutePath = folderPath != null ? folderPath.toOSString() : "";
            
            // 将路径转换为执行命令的URL
            String folderUrl = toExecuteCommandUrl(folderAbsolutePath);
            
            // 检查文件夹是否存在
            boolean folderExists = false;
            if (folderPath != null) {
                File folder = folderPath.toFile();
                // Uses exists() without isDirectory, so a plain file at the SDK location also
                // counts as present.
                folderExists = folder.exists();
            }

            // 创建列表项
            Element li = doc.createElement("li");
            
            // 创建链接
            Element a = doc.createElement("a");
            a.setAttribute("href", folderUrl);
            if (!folderExists) {
                // The missing-folder class goes on the link itself, and links for present folders
                // get no class attribute at all.
                a.setAttribute("class", "missing-folder");
            }

            // SDK名称
            Element nameSpan = doc.createElement("span");
            nameSpan.setAttribute("class", "sdk-name");
            nameSpan.setTextContent(sdkName);

            // SDK版本
            Element versionSpan = doc.createElement("span");
            versionSpan.setAttribute("class", "sdk-version");
            versionSpan.setTextContent(version);

            a.appendChild(nameSpan);
            a.appendChild(versionSpan);

            // 检查是否为当前SDK
            if (sdkName.equals(currentSdkName)) {
                Element currentBadge = doc.createElement("span");
                currentBadge.setAttribute("class", "current-badge");
                currentBadge.setTextContent("[当前]");
                a.appendChild(currentBadge);
            }

            // 如果文件夹不存在，添加标记
            if (!folderExists) {
                Element missingText = doc.createElement("span");
                missingText.setAttribute("class", "missing-text");
                missingText.setTextContent("(文件夹不存在)");
                a.appendChild(missingText);
            }

            li.appendChild(a);
            ul.appendChild(li);
        }

        // The list is attached only after the loop. An exception inside the loop propagates out of
        // createContent, because this method has no catch, and it leaves parent without a partial
        // list.
        parent.appendChild(ul);
    }

    @Override
    public void dispose() {
        // After dispose, createContent without a new init reaches the empty placeholder, because
        // sdkList is null.
        this.site = null;
        this.sdkList = null;
        this.currentSdkName = null;
        this.initError = null;
    }

    /**
     * 解析路径变量，将${ECLIPSE_HOME}替换为实际的Eclipse安装目录
     * 
     * @param pathVariableManager 路径变量管理器
     * @param path 包含路径变量的路径字符串
     * @return 解析后的绝对路径，如果路径为null或空则返回null
     */
    private IPath resolveEclipseHome(IPathVariableManager pathVariableManager, String path) {
        // A null or empty location yields null, which the caller treats as a missing folder.
        if (path == null || path.isEmpty()) {
            return null;
        }
        // Trimming removes surrounding whitespace from the stored value before it is parsed as a
        // Path.
        path = path.trim();
        
        // The result is then checked for a literal ${ECLIPSE_HOME} that is still present in its
        // text.
        IPath resolvedPath = pathVariableManager.resolvePath(new Path(path));
        
        // 检查是否包含ECLIPSE_HOME变量（可能未被解析）
        String pathString = resolvedPath.toString();
        // Substitutes the install directory after the drive-letter trim, so on Windows /C:/ide/ is
        // inserted as C:/ide/.
        if (pathString.contains("${ECLIPSE_HOME}")) {
            try {
                // 直接获取Eclipse安装目录
                URL installURL = Platform.getInstallLocation().getURL();
                URL fileURL = FileLocator.toFileURL(installURL);
                String eclipseHome = fileURL.getPath();
                
                // 处理Windows路径（去掉开头的/，处理盘符）
                if (eclipseHome.startsWith("/") && eclipseHome.length() > 2 && eclipseHome.charAt(2) == ':') {
                    eclipseHome = eclipseHome.substring(1);
                }
                
                // 替换${ECLIPSE_HOME}为实际路径
                pathString = pathString.replace("${ECLIPSE_HOME}", eclipseHome);
                resolvedPath = new Path(pathString);
            } catch (Exception e) {
                System.err.println("无法解析Eclipse安装目录: " + e.getMessage());
            }
        }
        
        // 确保路径是绝对路径
        if (resolvedPath != null) {
            // Re-parses the path from its OS-specific string form into a new Path.
            String osPath = resolvedPath.toOSString();
            resolvedPath = new Path(osPath);
        }
        
        // makeAbsolute only adds a leading separator and does not resolve against any directory.
        // Example: sdk/gs32 becomes /sdk/gs32.
        if (resolvedPath != null && !resolvedPath.isAbsolute()) {
            resolvedPath = resolvedPath.makeAbsolute();
        }
        
        return resolvedPath;
    }
    
    /**
     * 将文件路径转换为执行命令的URL
     * 
     * @param path 文件或文件夹的绝对路径
     * @return 执行命令的URL
     */
    private String toExecuteCommandUrl(String path) {
        // "#" keeps an href on entries without a usable path, so no open-file command is built for
        // them.
        if (path == null || path.isEmpty()) {
            return "#";
        }
        
        // 构建命令参数：com.gs.ui.intro.openFile(filePath=路径)
        String commandSpec = OpenFileCommandHandler.COMMAND_ID + "(" + 
            OpenFileCommandHandler.PARAM_FILE_PATH + "=" + path.replaceAll("[%(),=]", "%$0") + ")";
        
        // URL编码
        return "http://org.eclipse.ui.intro/execute?command=" + 
               URLEncoder.encode(commandSpec, StandardCharsets.UTF_8);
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
