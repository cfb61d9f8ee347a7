/*
 * Copies the example build to a temporary directory and drives it through the mill launcher:
 * starting web brings up db first, a repeated start keeps the same pids, killall stops both, and
 * app.test starts them again.
 */
package mill.services

import java.util.concurrent.TimeUnit.SECONDS

import org.junit.Assert._
import org.junit.Test

class ExampleIT {
  /**
   * Any request failure counts as not answering, so this returns false instead of throwing.
   */
  def answers(port: Int) = scala.util.Try(requests.get(s"http://127.0.0.1:$port/").is2xx).getOrElse(false)

  @Test def servicesRunThroughMill(): Unit = {
    val dir = os.temp.dir()
    for (p <- os.list(os.pwd / "example") if p.last != "out") os.copy.into(p, dir, copyAttributes = true)
    def mill(args: String*) = os.proc("sh", sys.props("mill"), args).call(cwd = dir).out.text()
    def current = upickle.default.read[Seq[(String, Long)]](mill("show", "mill.services.ServiceModule/current")).toMap
    def started(pid: Long) = ProcessHandle.of(pid).get.info.startInstant.get
    try {
      mill("web.start")
      assertTrue(answers(18431) && answers(18432))
      val pids = current
      assertEquals(Set("db", "web"), pids.keySet)
      assertTrue(started(pids("db")).isBefore(started(pids("web"))))
      mill("web.start")
      assertEquals(pids, current)

      mill("mill.services.ServiceModule/killall")
      // Waits up to five seconds for each recorded pid to exit, so the port probes below do not
      // race the shutdown.
      pids.values.foreach(ProcessHandle.of(_).ifPresent(_.onExit.get(5, SECONDS)))
      assertFalse(answers(18431) || answers(18432))
      assertEquals(Map(), current)

      mill("app.test")
      assertEquals(Set("db", "web"), current.keySet)
    } finally mill("shutdown")
  }
}
