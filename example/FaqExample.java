import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telvevel.engine.core.Bot;

/**
 * The README's example: trains two FAQ questions and asks them, and one unrelated sentence.
 * Needs the platform (or the stand-in in stubs/) at robot.baseUrl.
 */
public class FaqExample {
    public static void main(String[] args) {
        Bot bot = Bot.create_bot("demo");

        JSONArray questions = JSONArray.parseArray("["
                + "{\"sq\": \"怎么退货\", \"answer\": [\"七天内可退\"], \"lq\": [\"如何退货\"]},"
                + "{\"sq\": \"运费谁出\", \"answer\": [\"商家承担\"], \"lq\": [\"邮费谁付\"]}]");
        bot.qa.train(questions);

        for (String text : new String[] {"如何退货", "邮费谁付", "明天会下雨吗"}) {
            System.out.println(text + " -> " + bot.qa.query(text, false));
        }
    }
}
