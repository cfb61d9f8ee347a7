/*
 * Drives ServiceWorker with throwaway shell scripts as services, checking reuse or replacement of
 * processes, readiness failures, health-check timing, skipping launches whose URL already answers,
 * and cleanup on close. The start helper returns the tracked process or None, and the shared
 * worker is closed after each test.
 */
package mill.services

import java.net.{InetSocketAddress, ServerSocket}
import java.util.concurrent.TimeUnit.SECONDS

import com.sun.net.httpserver.HttpServer
import mill.api.{Ctx, PathRef}
import mill.services.ServiceModule.HealthCheck
import org.junit.Assert._
import org.junit.{After, Test}

class ServiceWorkerTest {
  val tmp = os.temp.dir()
  /**
   * Each call gets a fresh destination directory under tmp, so separate starts never share a dest
   * folder.
   */
  def ctx = {
    val dest = os.temp.dir(tmp)
    new Ctx(Vector(), () => dest, mill.util.DummyLogger, tmp, Map(), _ => None, mill.api.DummyTestReporter, tmp)
  }
  val worker = new ServiceWorker(ctx)
  def script(body: String) = os.temp(s"#!/bin/sh\n$body\n", dir = tmp, perms = "rwx------")
  def start(name: String, exec: os.Path, check: HealthCheck = HealthCheck.Noop()) = {
    worker.start(name, PathRef(exec), Nil, check)(ctx)
    worker.running.get(name).map(_.process)
  }

  @After def close(): Unit = worker.close()

  @Test def keepsALiveUnchangedProcessAndReplacesAChangedOrDeadOne(): Unit = {
    val exec = script("exec sleep 60")
    val first = start("a", exec).get
    assertSame(first, start("a", exec).get)
    os.write.over(exec, "#!/bin/sh\nexec sleep 61\n")
    val changed = start("a", exec).get
    assertNotSame(first, changed)
    assertFalse(first.isAlive())
    changed.destroy()
    changed.join()
    assertNotSame(changed, start("a", exec).get)
  }

  @Test def failsAndDestroysAProcessThatIsNotReadyInTime(): Unit = {
    // Binding port 0 and closing at once leaves a port with nothing listening, so the Http check
    // on it is expected to fail.
    val socket = new ServerSocket(0)
    socket.close()
    val url = s"http://127.0.0.1:${socket.getLocalPort}/"
    for (body <- Seq("exec sleep 60", "exit 1")) {
      // The interpolator turns $$$$ into $$, so the shell writes its own pid, which exec then
      // keeps for sleep.
      val exec = script(s"echo $$$$ > $tmp/pid\n$body")
      val e = assertThrows(classOf[RuntimeException], () => start("b", exec, HealthCheck.Http(url)))
      assertTrue(e.getMessage, e.getMessage.startsWith("b was not ready within timeout. See logs at "))
      assertFalse(worker.running.contains("b"))
      // The pid file lets the test confirm the timed-out process no longer runs; an absent handle
      // counts as dead.
      assertFalse(ProcessHandle.of(os.read(tmp / "pid").trim.toLong).map[Boolean](_.isAlive).orElse(false))
    }
  }

  @Test def timeWaitsItsSecondsAndNoopNone(): Unit = {
    def millis(check: HealthCheck) = {
      val t0 = System.currentTimeMillis()
      start(check.toString, script("exec sleep 60"), check)
      System.currentTimeMillis() - t0
    }
    assertTrue(millis(HealthCheck.Time(1)) >= 1000)
    assertTrue(millis(HealthCheck.Noop()) < 1000)
  }

  @Test def doesNotSpawnAnUntrackedServiceThatAlreadyAnswers(): Unit = {
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/", exchange => { exchange.sendResponseHeaders(200, -1); exchange.close() })
    server.start()
    try {
      val url = s"http://127.0.0.1:${server.getAddress.getPort}/"
      // The URL already answers 200, so start returns None and nothing is tracked under d.
      assertEquals(None, start("d", script("exec sleep 60"), HealthCheck.Http(url)))
    } finally server.stop(0)
  }

  @Test def closeDestroysTrackedProcesses(): Unit = {
    val processes = Seq("e", "f").flatMap(start(_, script("exec sleep 60")))
    worker.close()
    // waitFor returns false if a process is still alive after five seconds, which fails the
    // assertion.
    processes.foreach(p => assertTrue(p.wrapped.waitFor(5, SECONDS)))
  }
}
