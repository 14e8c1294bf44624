/*
 * Parses a base optimisation level, then four toggles that each yield a function overriding one
 * field of it; these are applied in order to the base, so omitted toggles keep the level's
 * setting.
 */
package flags

import com.monovore.decline.{Opts, Argument, Visibility}
import cats.syntax.all.*

import shared.OptFlags
import shared.OptFlags.*

object OptFlags {

  extension [A](x: Opts[A]) {
    /**
     * Runs the parsed function on the parsed value, letting toggles chain onto the base.
     */
    private def <**>[B](f: Opts[A => B]): Opts[B] =
      x.map2(f)((x, f) => f(x))
  }

  private def negatedFlag(long: String, help: String): Opts[Boolean] =
      // --O<long> gives true, --Ono-<long> gives false.
      Opts.flag(s"O$long", s"Enables $help", visibility = Visibility.Partial).as(true) <+>
      Opts.flag(s"Ono-$long", s"Disables $help", visibility = Visibility.Partial).as(false)

  private def optToggle(long: String, help: String, f: Boolean => OptFlags => OptFlags): Opts[OptFlags => OptFlags] =
      // An absent toggle maps to identity, not false.
      negatedFlag(long, help).orNone.map {
          case Some(b) => f(b)
          case None => identity
      }

  private val peepholeSimple =
    optToggle("peephole-simple", "simple peephole optimisation.", b => _.copy(peepholeSimple = b))

  private val betterDivMod = optToggle(
    long = "constant-division",
    help = "improved compilation of division/modulus with a constant divisor.",
    f = b => _.copy(betterDivMod = b)
  )

  private val peepholeSubst =
    optToggle("peephole-subst", "instruction substitution peephole optimisation.", b => _.copy(peepholeSubst = b))

  private val peepholeMul =
    optToggle("peephole-mul", "improved compilation of multiplication with a constant multiplicant.", b => _.copy(peepholeMul = b))

  private given Argument[OptFlags] =
    // Only 0 and 1 parse; other values are errors.
    Argument.fromMap("0 to 1", Map("0" -> O0, "1" -> O1))

  private val baseFlag =
    Opts.option[OptFlags]("optimise", s"Turn on optimisations at given level.", short = "O")
      .withDefault(Odefault)

  val flags =
    // For -O 1 --Ono-peephole-mul the result is O1 with peepholeMul set to false.
    baseFlag
      <**> peepholeSimple
      <**> betterDivMod
      <**> peepholeSubst
      <**> peepholeMul

}
