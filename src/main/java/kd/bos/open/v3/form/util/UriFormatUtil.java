/*
 * Checks, normalizes and parses the REST API paths entered on a form. checkUriPath rejects bad
 * input and shows a tip for the first rule that fails. replaceStartAndEndChar collapses slashes
 * and fixes the leading and trailing characters, then calls cleanInvalidQueryAtEnd, which drops
 * the whole query if any pair in it is malformed. extractPathParam and extractQueryParams read the
 * {name} placeholders and the key=value pairs from a path. All methods are static and stateless.
 */
package kd.bos.open.v3.form.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * URI格式化处理
 */
public class UriFormatUtil {

    private static Log log = LogFactory.getLog(UriFormatUtil.class);
    private static final String URI_PATTERN = "^(([^:/?#]+):)?(//([^/?#]*))?([^?#]*)(\\?([^#]*))?(#(.*))?";
    private static final String PATH_SEGMENT_REGEX = "([a-zA-Z0-9-._~!$&'()*+,;=:@%]|%[0-9a-fA-F]{2}|\\{[^}]+\\})*";
    private static final String QUERY_REGEX = "([a-zA-Z0-9-._~!$&'()*+,;=:@/?%]|%[0-9a-fA-F]{2})*";


    /**
     * 校验URI路径格式，不合法时弹出提示
     *
     * @param input 输入的路径
     * @return 是否合法
     */
    public static boolean checkUriPath(String input, IFormView thisView) {
        boolean check = true;

        // Each check returns false right after its tip, so the user sees only the first rule that
        // fails.
        if (input == null || input.isEmpty()) {
            thisView.showTipNotification(ResManager.loadKDString("URI为空，无法提取", "RestApiResourceFormPlugin_4", "bos-open-formplugin", new Object[]{}));
            return false;
        }
        // 1. 校验只仅包含一个斜杠
        long slashCount = input.chars().filter(ch -> ch == '/').count();
        // Together the two conditions mean the input is exactly "/".
        if (slashCount == 1 && input.length() == 1) {
            thisView.showTipNotification(ResManager.loadKDString("路径中不能只仅包含一个斜杠", "RestApiResourceFormPlugin_5", "bos-open-formplugin", new Object[]{}));
            return false;
        }


        // 2. 校验同时存在多个连续斜杠
        if (input.matches(".*//+.*")) {
            thisView.showTipNotification(ResManager.loadKDString("路径中存在连续的斜杠，不合法", "RestApiResourceFormPlugin_6", "bos-open-formplugin", new Object[]{}));
            return false;
        }

        // 3. 校验空格
        if (input.matches(".*\\s+.*")) {
            thisView.showTipNotification(ResManager.loadKDString("路径中不允许包含空白字符", "RestApiResourceFormPlugin_7", "bos-open-formplugin", new Object[]{}));
            return false;
        }

        // 4. 校验花括号是否成对出现
        int leftBraceCount = 0, rightBraceCount = 0;
        for (char c : input.toCharArray()) {
            if (c == '{') {
                leftBraceCount++;
            } else if (c == '}') {
                rightBraceCount++;
            }
        }
        if (leftBraceCount != rightBraceCount) {
            thisView.showTipNotification(ResManager.loadKDString("路径模板中的花括号不匹配", "RestApiResourceFormPlugin_8", "bos-open-formplugin", new Object[]{}));

            return false;
        }

        // This is reached only when every check passed, and check is still true here.
        return check;
    }

    /**
     * 路径替换
     *
     * @param input 输入的路径
     * @return 规范化后的路径
     */
    public static String replaceStartAndEndChar(String input) {
        // A null input and an input that ends up empty both normalize to the root path "/".
        if (input == null) {
            return "/";
        }

        // 1. 替换同时存在多个连续斜杠为一个单个斜杠
        String normalized = input.replaceAll("/+", "/");

        // 2. 空字符串直接返回
        if (normalized.isEmpty()) {
            return "/";
        }

        // 3. 补全开头的斜杠
        if (!normalized.startsWith("/")) {
            normalized = "/" + normalized;
        }


        // 4. 移除结尾的斜杠（仅当路径长度大于 1 且以斜杠结尾）
        int length = normalized.length();
        // The length check keeps a bare "/" unchanged.
        if (length > 1 && normalized.endsWith("/")) {
            normalized = normalized.substring(0, length - 1);
        }

        if (length > 1 && normalized.endsWith("?")) {
            normalized = normalized.substring(0, length - 1);
        }

        // 5. 移除路径结尾的残缺查询参数
        normalized = cleanInvalidQueryAtEnd(normalized);

        return normalized;
    }

    /**
     * 清理路径末尾的残缺查询参数
     *
     * @param uri 输入的路径
     * @return 修复后的路径
     */
    public static String cleanInvalidQueryAtEnd(String uri) {
        if (uri == null || uri.isEmpty()) {
            return uri;
        }

        // Only the first '?' separates path from query, and later '?' characters stay in the query
        // text.
        int queryIndex = uri.indexOf('?');
        if (queryIndex == -1) {
            return uri; // 无查询部分，直接返回
        }

        String baseUri = uri.substring(0, queryIndex);
        String query = uri.substring(queryIndex + 1);

        // 校验查询参数是否有效
        if (isQueryValid(query)) {
            return uri; // 查询参数有效，返回原路径
        }

        // The query is all or nothing: one bad pair removes all of it, along with the '?'.
        return baseUri; // 查询参数无效，移除查询部分
    }

    /**
     * 校验查询参数是否有效
     *
     * @param query 查询参数部分
     * @return 是否有效
     */
    private static boolean isQueryValid(String query) {
        // An empty query, as in "/a?", counts as invalid, so the bare '?' is removed.
        if (query.isEmpty()) {
            return false;
        }

        String[] pairs = query.split("&");
        for (String pair : pairs) {
            // Empty pairs from doubled '&', as in "x=1&&y=2", are ignored rather than rejected.
            if (pair.isEmpty()) {
                continue; // 跳过空参数
            }
            if (!pair.contains("=")) { // 缺少等号
                return false;
            }

            // The limit of 2 keeps any further '=' inside the value, so "k=a=b" is valid with
            // value "a=b".
            String[] keyValue = pair.split("=", 2); // 最多拆分成两个部分
            if (keyValue[0].isEmpty()) { // 键为空
                return false;
            }

            if (keyValue.length < 2 || keyValue[1].isEmpty()) { // 值为空
                return false;
            }
        }
        return true;
    }


    /**
     * 提取路径参数
     *
     * @param normalizedUri 输入的路径，仅提取路径{urlParam}中的值
     */
    public static List<String> extractPathParam(String normalizedUri) {
        // 1. 去除查询参数部分
        String pathPart = normalizedUri.split("\\?")[0];

        // 2. 提取路径中的路径参数
        List<String> params = new ArrayList<>();
        // \w covers only letters, digits and underscore, so "{id}" yields "id" while "{user-id}"
        // yields nothing. Example: "/a/{id}/b/{name}?q={x}" gives [id, name], because the query
        // part was cut off first.
        Pattern pattern = Pattern.compile("\\{(\\w+)\\}");
        Matcher matcher = pattern.matcher(pathPart);
        while (matcher.find()) {
            params.add(matcher.group(1));
        }

        return params;
    }

    /**
     * 提取URI查询参数
     *
     * @param input 输入的路径
     * @return 查询参数键值对
     */
    public static Map<String, String> extractQueryParams(String input) {
        Map<String, String> queryParams = new HashMap<>();

        // 找到第一个 "?" 的位置
        int queryIndex = input.indexOf("?");
        // Returns an empty map when there is no '?' or when '?' is the last character.
        if (queryIndex == -1 || queryIndex == input.length() - 1) {
            // 没有查询参数或者 "?" 在字符串末尾
            return queryParams;
        }

        // 提取查询部分
        String queryPart = input.substring(queryIndex + 1);

        // 按 "&" 分割不同的键值对
        String[] params = queryPart.split("&");
        // Pairs without '=' are skipped and a repeated key keeps its last value, so "?x=1&y&x=2=3"
        // gives {x=2=3}. Keys and values are not percent-decoded.
        for (String param : params) {
            // 分割 key 和 value
            String[] pair = param.split("=", 2); // 使用 limit 防止值中包含 "="
            if (pair.length == 2) {
                queryParams.put(pair[0], pair[1]);
            }
        }

        return queryParams;
    }

}
