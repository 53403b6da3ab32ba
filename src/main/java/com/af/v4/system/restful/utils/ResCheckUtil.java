/*
 * Runs a resource check when the bean is initialised. For each module known to ModuleMapper it
 * parses the module's logic.xml and sql.xml, and every alias listed there must resolve through the
 * mappers to a path whose source ResourceIndexer can load. Logic sources must also parse as a
 * Program. Failures are appended to a shared static list and counted per module; if any count is
 * non-zero, all messages are logged and a RuntimeException is thrown. While logic sources are
 * checked, the global ResourceIndexer.mode is switched to DEBUG.
 */
package com.af.v4.system.restful.utils;

import com.af.v4.system.common.expression.core.Program;
import com.af.v4.system.common.resource.core.ResourceIndexer;
import com.af.v4.system.common.resource.enums.CacheMode;
import com.af.v4.system.common.resource.enums.ResourceType;
import com.af.v4.system.common.resource.mapper.AbstractResourceMapper;
import com.af.v4.system.common.resource.mapper.LogicMapper;
import com.af.v4.system.common.resource.mapper.ModuleMapper;
import com.af.v4.system.common.resource.mapper.SqlMapper;
import com.af.v4.system.plugins.core.CommonTools;
import com.af.v4.system.plugins.io.IOTools;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;

@Component
public class ResCheckUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResCheckUtil.class);

    /**
     * Error messages from every module, in the order found; this class only adds entries, so they
     * accumulate for as long as the class is loaded.
     */
    private final static List<String> ERROR_ARRAY = new ArrayList<>();

    /**
     * Quotes from which one, picked at random, ends the summary message.
     */
    private final static String[] sentence = {
            "软件开发往往是这样：最开始的90%代码占用了开始的90%的开发时间；剩下10%代码同样需要90%的开发时间。",
            "这不是一个bug，这只是一个未列出来的特性。",
            "作为一个程序员，郁闷的事情是，⾯对一个代码块，却不敢去修改。更糟糕的是，这个代码块还是⾃⼰写的。",
            "在系统测试阶段查找并修复 Bug，花费的时间和工作量是让开发者自己找 Bug 的三倍。在正式上线后查找并修复 Bug，花费的时间和工作量是系统测试阶段的十倍。因此一定要让开发者自己做单元测试。",
            "不要站着调试。站着会让你的耐心减半，而且你需要集中所有精力。",
            "测试可以发现bug的存在，但不能证明bug不存在。",
            "新系统的每个新用户都会发现一类新的Bug。",
            "修复损坏的程序的第一步就是让它不断失败。",
            "有两种方法能写出没有错误的程序；但只有第三种好用。",
            "代码写的越急，程序跑得越慢。",
            "在所有的程序错误中，80%是语法错误，剩下的20%里，80%是简单的逻辑错误，再剩下的4%里，80%是指针错误，只有余下的0.8%才是困难的问题。"
    };


    private final ResourceIndexer resourceIndexer;

    private final SqlMapper sqlMapper;

    private final ModuleMapper moduleMapper;

    private final LogicMapper logicMapper;


    public ResCheckUtil(ResourceIndexer resourceIndexer, SqlMapper sqlMapper, ModuleMapper moduleMapper, LogicMapper logicMapper) {
        this.resourceIndexer = resourceIndexer;
        this.sqlMapper = sqlMapper;
        this.moduleMapper = moduleMapper;
        this.logicMapper = logicMapper;
    }

    @PostConstruct
    public void checkAll() {
        LOGGER.info("==================开始资源强制检查==================");
        //获取模块
        Map<String, Map<String, String>> map = moduleMapper.getMap();


        int GrammarErrorNums = 0;
        int GrammarErrorSQLNums = 0;

        for (String module : map.keySet()) {
            String modulePath = map.get(module).get("path");
            // A module without a path is looked up by its name alone: module base gives
            // base/logic.xml, and with path res it gives res/base/logic.xml.
            String logicUrl = modulePath == null ? module + "/logic.xml" : modulePath + "/" + module + "/logic.xml";
            String sqlUrl = modulePath == null ? module + "/sql.xml" : modulePath + "/" + module + "/sql.xml";
            // Both checks run for every module before any decision is made, so one startup reports
            // all errors at once.
            GrammarErrorNums += checkLogicGrammar(module, logicUrl);
            GrammarErrorSQLNums += checkSqlResource(module, sqlUrl);
        }

        boolean throwError = false;
        String msg = "检查结果：";
        // Logic and SQL counts are reported on separate lines, and either one alone triggers the
        // failure.
        if (GrammarErrorNums > 0) {
            throwError = true;
            msg += "\n * >>> Logic强制检查未通过，共有" + GrammarErrorNums + "项错误";
        }


        if (GrammarErrorSQLNums > 0) {
            throwError = true;
            msg += "\n * >>> SQL强制检查未通过，共有" + GrammarErrorSQLNums + "项错误";
        }

        // The bounds passed are the first and last index of sentence.
        msg += "\n * >>> 至理名言：" + sentence[CommonTools.getRandomNumber(0, sentence.length - 1)];

        if (throwError) {
            String errorWelcome = "/***\n" +
                    " * _ooOoo_\n" +
                    " * o8888888o\n" +
                    " * 88\" . \"88\n" +
                    " * (| -_- |)\n" +
                    " *  O\\ = /O\n" +
                    " * ___/`---'\\____\n" +
                    " * .   ' \\\\| |// `.\n" +
                    " * / \\\\||| : |||// \\\n" +
                    " * / _||||| -:- |||||- \\\n" +
                    " * | | \\\\\\ - /// | |\n" +
                    " * | \\_| ''\\---/'' | |\n" +
                    " * \\ .-\\__ `-` ___/-. /\n" +
                    " * ___`. .' /--.--\\ `. . __\n" +
                    " * .\"\" '< `.___\\_<|>_/___.' >'\"\".\n" +
                    " * | | : `- \\`.;`\\ _ /`;.`/ - ` : | |\n" +
                    " * \\ \\ `-. \\_ __\\ /__ _/ .-` / /\n" +
                    " * ======`-.____`-.___\\_____/___.-`____.-'======\n" +
                    " * `=---='\n" +
                    " * .............................................\n" +
                    " * 佛曰：bug泛滥，我已瘫痪！\n";

            errorWelcome += "\n * " + msg + "\n";

            LOGGER.error(errorWelcome);
            // Messages are numbered from 0 in the order they were recorded.
            for (int i = 0; i < ERROR_ARRAY.size(); i++) {
                StringBuilder item = new StringBuilder();
                LOGGER.error(item.append(" * ").append(i).append(". ").append(ERROR_ARRAY.get(i)).toString());
            }

            LOGGER.error("==================资源强制检查完成==================\n");


            // Sleeps one second after logging and before throwing; an interrupt during the sleep
            // is rethrown as a RuntimeException in place of the check failure.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Thrown from a PostConstruct method, this aborts creation of the bean and with it the
            // application context.
            throw new RuntimeException("Logic或SQL强制检查未通过，程序已强制中止，请在应用日志中查看错误详情");
        } else {
            String successWelcome = "/***\n" +
                    " *                    _ooOoo_\n" +
                    " *                   o8888888o\n" +
                    " *                   88\" . \"88\n" +
                    " *                   (| -_- |)\n" +
                    " *                    O\\ = /O\n" +
                    " *                ____/`---'\\____\n" +
                    " *              .   ' \\\\| |// `.\n" +
                    " *               / \\\\||| : |||// \\\n" +
                    " *             / _||||| -:- |||||- \\\n" +
                    " *               | | \\\\\\ - /// | |\n" +
                    " *             | \\_| ''\\---/'' | |\n" +
                    " *              \\ .-\\__ `-` ___/-. /\n" +
                    " *           ___`. .' /--.--\\ `. . __\n" +
                    " *        .\"\" '< `.___\\_<|>_/___.' >'\"\".\n" +
                    " *       | | : `- \\`.;`\\ _ /`;.`/ - ` : | |\n" +
                    " *         \\ \\ `-. \\_ __\\ /__ _/ .-` / /\n" +
                    " * ======`-.____`-.___\\_____/___.-`____.-'======\n" +
                    " *                    `=---='\n" +
                    " *\n" +
                    " * .............................................\n" +
                    " *          佛祖保佑             永无BUG\n" +
                    " */";
            LOGGER.info(successWelcome);
        }


    }


    /**
     * sql 检查
     *
     * @param module 模块
     * @param sqlUrl sqlUrl
     * @return 错误个数
     */
    private int checkSqlResource(String module, String sqlUrl) {
        // Counters are AtomicIntegers because lambdas can only capture effectively final locals;
        // here they act as mutable holders that the lambdas can update.
        AtomicInteger errorNums = new AtomicInteger();
        // The count is read from errorNums after getStream returns, so it includes the callback's
        // errors only if getStream calls it before returning.
        IOTools.getStream(sqlUrl, stream -> {

            Element root = this.loadDocument(stream);

            var sqls = root.elements("sql");
            LOGGER.info("检查【" + module + "】模块下Sql资源映射，共 " + sqls.size() + " 个...");
            AtomicInteger i = new AtomicInteger(1);
            AtomicInteger success = new AtomicInteger(0);
            AtomicInteger error = new AtomicInteger(0);

            sqls.forEach(it -> {
                // Position label such as (3/12), used only in the not-configured message.
                String index = "(" + i + "/" + sqls.size() + ")";

                // Each sql element must carry an alias attribute; dom4j's attribute returns null
                // otherwise, and getValue then throws.
                String alias = it.attribute("alias").getValue();

                var commonResource = sqlMapper.getValue(alias);

                String path = commonResource.getPath();

                // A null path means the mapper has no file for this alias; a non-null path is then
                // checked by actually loading the source.
                if (path == null) {
                    ERROR_ARRAY.add("Sql【" + alias + "】未配置" + index);
                    error.set(error.get() + 1);
                } else {
                    try {
                        resourceIndexer.getString(ResourceType.SQL, alias, path);
                        success.set(success.get() + 1);
                    } catch (RuntimeException e) {
                        ERROR_ARRAY.add("Sql【" + alias + "】未找到文件：" + path);

                        error.set(error.get() + 1);
                    }
                }
                i.set(i.get() + 1);
            });

            LOGGER.info("【" + module + "】模块语法检查完成，共 " + sqls.size() + "个" + ",正确" + success.get() + " 个,错误 " + error.get() + " 个");
            // Adds this module's errors to the value returned to checkAll.
            errorNums.set(errorNums.get() + error.get());

        });

        return errorNums.get();
    }


    /**
     * 解析xml
     *
     * @param stream 文件流
     * @return docment中的root
     */
    private Element loadDocument(InputStream stream) {
        // 2.创建解析器对象 saxreader
        SAXReader reader = new SAXReader();
        // 禁止加载外部实体
        try {
            // These three features turn off external general entities, external parameter entities
            // and external DTD loading for the parse. If the parser rejects one, a warning is
            // logged and the document is still read.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            LOGGER.warn("XML解析器安全特性设置失败", e);
        }
        Document document = null;
        // 3.使用reader对象 读取 xml 文件  转化成 document文档对象
        try {
            // On a DocumentException the trace is printed and document stays null. The assert
            // fires only when assertions are enabled; otherwise getRootElement throws
            // NullPointerException.
            document = reader.read(stream);
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        // 4.获取根节点元素对象
        assert document != null;
        return document.getRootElement();
    }


    /**
     * logic 检查
     *
     * @param module 模块
     * @param logicUrl logicUrl
     * @return 错误个数
     */
    private int checkLogicGrammar(String module, String logicUrl) {
        AtomicInteger errorNums = new AtomicInteger();
        IOTools.getStream(logicUrl, stream -> {

            Element root = this.loadDocument(stream);

            var logics = root.elements("logic");
            LOGGER.info("检查【" + module + "】模块下Logic语法，共 " + logics.size() + " 个...");
            AtomicInteger i = new AtomicInteger(1);
            AtomicInteger success = new AtomicInteger(0);
            AtomicInteger error = new AtomicInteger(0);

            //设置DEBUG模式，将所有Logic都进行编译
            CacheMode originalMode = ResourceIndexer.mode;
            ResourceIndexer.mode = CacheMode.DEBUG;

            logics.forEach(it -> {
                String index = "(" + i + "/" + logics.size() + ")";
                // The XML alias attribute is only the lookup key; messages below use the alias
                // reported by the mapper.
                String key = it.attribute("alias").getValue();
                var commonResource = logicMapper.getValue(key);

                String alias = commonResource.getAlias();
                String path = commonResource.getPath();

                if (path == null) {
                    ERROR_ARRAY.add("Logic【" + alias + "】未配置" + index);
                    error.set(error.get() + 1);
                } else {
                    try {
                        String source = resourceIndexer.getString(ResourceType.LOGIC, alias, path);
                        // The inner catch treats a RuntimeException from parse as a compile error.
                        // The outer catch reports one from getString or the Program constructor as
                        // a missing file.
                        Program program = new Program(source);
                        try {
                            program.parse();
                            success.set(success.get() + 1);
                        } catch (RuntimeException e) {

                            // Only the exception message is kept, not its stack trace.
                            ERROR_ARRAY.add("Logic【" + alias + "】编译错误：" + e.getMessage());
                            error.set(error.get() + 1);
                        }
                    } catch (RuntimeException e) {
                        ERROR_ARRAY.add("Logic【" + alias + "】未找到文件：" + path);
                        error.set(error.get() + 1);
                    }
                }
                i.set(i.get() + 1);
            });

            //关闭DEBUG模式
            ResourceIndexer.mode = originalMode;
            // Each element adds one to either success or error, so the two counts together equal
            // the total shown.
            LOGGER.info("【" + module + "】模块语法检查完成，共 " + logics.size() + " 个" + ",正确 " + success.get() + " 个,错误 " + error.get() + " 个");
            errorNums.set(errorNums.get() + error.get());

        });

        return errorNums.get();
    }


}
