/*
 * Keeps named external service processes running across calls, keyed by name and tied to the
 * signature of their executable. `start` reuses, restarts or spawns a process and then blocks
 * until its `HealthCheck` passes or `MaxSeconds` elapse. `close`, which also runs from a JVM
 * shutdown hook, destroys every tracked process.
 */
package mill.services

import mill.api.{Ctx, PathRef}
import mill.services.ServiceModule.HealthCheck

import scala.collection.mutable

class ServiceWorker(ctx: Ctx) extends AutoCloseable {
  val running = mutable.Map.empty[String, Instance]
  val MaxSeconds = 10

  // wait for any tracked processes to exit and forget them
  running.foreach { case (name, instance) =>
    instance.process.join()
    running -= name
  }

  /**
   * Registered at construction so tracked services are destroyed even if `close` is never called
   * explicitly.
   */
  private val shutdownHook = sys.addShutdownHook(close())

  def start(name: String, exec: PathRef, args: Seq[String], healthCheck: HealthCheck)(implicit ctx: Ctx): Unit = {
    val sig = exec.sig.toString
    if (running.contains(name)) {
      val instance = running(name)
      // A live instance whose executable signature is unchanged is reused as is.
      if (instance.sig == sig && instance.process.isAlive()) return

      ctx.log.info(s"service $name changed or died, destroying pid ${instance.process.wrapped.pid()}")
      instance.process.destroy()
      instance.process.join()
      running -= name
    }else{
      // An untracked name whose HTTP check already returns 2xx is treated as up, so nothing is
      // spawned.
      if (checkup(healthCheck)) return
    }

    ctx.log.info(s"starting service ${name}")
    os.makeDir(ctx.dest / "cwd")
    val process = os
      .proc(exec.path, args)
      .spawn(
        cwd = ctx.dest / "cwd",
        stdout = ctx.dest / "log",
        mergeErrIntoOut = true
      )

    // Registered before waiting so that `close` can destroy it while the health check is still
    // pending.
    running += name -> new Instance(sig, process)

    try {
      if (!waitup(healthCheck, MaxSeconds, process)) {
        sys.error(s"$name was not ready within timeout. See logs at ${ctx.dest / "log"}")
      }
    } catch {
      // Any failure, the timeout included, kills the new process and untracks it before
      // rethrowing.
      case ex: Exception =>
        process.destroy()
        process.join(3)
        process.destroyForcibly()
        running -= name
        throw ex
    }
    ()
  }

  def checkup(hc: HealthCheck): Boolean = {
    hc match {
      case HealthCheck.Http(url) =>
        try{
          requests.get(url).is2xx

        } catch {
          case e: Exception => false
        }
      case _ => false
    }
  }

  def waitup(hc: HealthCheck, maxSeconds: Int, process: os.SubProcess): Boolean = {
    hc match {
      case HealthCheck.Http(url) =>
        val t0 = System.currentTimeMillis()
        // The block's value drives the loop: `true` means retry after 100 ms, and a 2xx response
        // yields `false`, ending it.
        while ({
          val now = System.currentTimeMillis()
          if ((now - t0) / 1000 >= maxSeconds) return false

          if (!process.isAlive()) return false
          try if (requests.get(url).is2xx) false
          else {
            Thread.sleep(100)
            true
          }
          catch {
            case _: Exception =>
              Thread.sleep(100)
              true
          }
        }) ()

        true
      case HealthCheck.Noop() => true
      // Sleeps the full interval with no probe, so `maxSeconds` is not applied.
      case HealthCheck.Time(seconds) =>
        Thread.sleep(seconds * 1000L)
        true
    }
  }

  override def close(): Unit = {
    // Only signals each process to stop; entries stay in the map.
    running.foreach { case (name, instance) =>
      ctx.log.info(s"destroying service $name (pid: ${instance.process.wrapped.pid()})")
      instance.process.destroy()
    }
    // a closed worker is released; hooks can't be removed once the JVM is shutting down
    try shutdownHook.remove()
    catch { case _: IllegalStateException => }
  }

}
