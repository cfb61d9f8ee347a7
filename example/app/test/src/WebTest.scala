/*
 * Asserts that a local server on port 18432 answers its root with status 200.
 */
import java.net.{HttpURLConnection, URL}

class WebTest {
  @org.junit.Test def webAnswers(): Unit = {
    val connection = new URL("http://127.0.0.1:18432/").openConnection().asInstanceOf[HttpURLConnection]
    org.junit.Assert.assertEquals(200, connection.getResponseCode)
  }
}
