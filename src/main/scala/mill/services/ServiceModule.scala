/*
 * Launches external service processes through one shared worker, starting each module's dependency
 * services before passing its name, executable, arguments and health check to the worker. A test
 * trait starts its listed services before running tests, and an external module has commands that
 * stop tracked processes and list their ids.
 */
package mill.services

import mill._

import mill.define.{Command, ExternalModule, Target, Task, Worker}

trait ServiceModule extends Module {
  def serviceName = T { millModuleSegments.render }
  def serviceExec: T[PathRef]
  def serviceArgs = T { Seq.empty[String] }
  def serviceHealthCheck: T[ServiceModule.HealthCheck]
  def serviceDeps: Agg[ServiceModule] = Agg()

  private def startTask(args: Seq[String]): Task[Unit] = T.task {
    // dependent services are started before this one
    T.sequence(serviceDeps.toSeq.map(_.startDefault))()
    ServiceModule.worker().start(
      serviceName(),
      serviceExec(),
      serviceArgs() ++ args,
      serviceHealthCheck()
    )
  }

  /**
   * As an input this is re-evaluated on every run, so the start call is made each time rather than
   * cached.
   */
  def startDefault = T.input { startTask(Nil)() }

  /**
   * Command-line args are appended after serviceArgs.
   */
  def start(args: String*) = T.command { startTask(args)() }
}

object ServiceModule extends ExternalModule {
  sealed trait HealthCheck
  object HealthCheck {
    case class Http(url: String) extends HealthCheck
    case class Noop() extends HealthCheck
    case class Time(seconds: Int) extends HealthCheck
    implicit val rwHttp: upickle.default.ReadWriter[Http] = upickle.default.macroRW
    implicit val rwNoop: upickle.default.ReadWriter[Noop] = upickle.default.macroRW
    implicit val rwTime: upickle.default.ReadWriter[Time] = upickle.default.macroRW
    implicit val rw: upickle.default.ReadWriter[HealthCheck] = upickle.default.macroRW
  }

  /**
   * The single worker keeps its state between evaluations, which lets killall and current see
   * processes started earlier.
   */
  def worker: Worker[ServiceWorker] = T.worker { new ServiceWorker(T.ctx()) }

  /**
   * Iterates over a list copy because entries are removed from running inside the loop.
   */
  def killall(): Command[Unit] = T.command {
    for ((name, instance) <- worker().running.toList) {
      instance.process.destroy()
      worker().running -= name
    }
  }

  /**
   * As an input, the name-to-pid pairs are read fresh from the worker each evaluation.
   */
  def current: Target[scala.collection.immutable.Iterable[(String, Long)]] = T.input {
    for ((name, instance) <- worker().running.toMap)
      yield name -> instance.process.wrapped.pid()
  }

  lazy val millDiscover: mill.define.Discover[this.type] = mill.define.Discover[this.type]
}

trait TestWithServices extends mill.scalalib.TestModule {
  def serviceDeps: Agg[ServiceModule] = Agg()

  override protected def testTask(
    args: Task[Seq[String]],
    globSelectors: Task[Seq[String]]
  ): Task[(String, Seq[mill.testrunner.TestResult])] = T.task {
    // services must be running before the tests start
    T.sequence(serviceDeps.toSeq.map(_.startDefault))()
    super.testTask(args, globSelectors)()
  }
}
