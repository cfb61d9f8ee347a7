import $repo.`m2Local`
import $ivy.`mill.services::mill-services:0.1.0`
import mill._, scalalib._
import mill.services._, ServiceModule.HealthCheck

trait HttpService extends ServiceModule {
  def port: Int
  def serviceExec = T.source(millSourcePath / os.up / "serve.sh")
  def serviceArgs = T { Seq(port.toString) }
  def serviceHealthCheck = T { HealthCheck.Http(s"http://127.0.0.1:$port/") }
}

object db extends HttpService { def port = 18431 }

object web extends HttpService {
  def port = 18432
  override def serviceDeps = Agg(db)
}

object app extends ScalaModule {
  def scalaVersion = "2.13.18"
  object test extends ScalaTests with TestModule.Junit4 with TestWithServices {
    override def serviceDeps = Agg(web)
  }
}
