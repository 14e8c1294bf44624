/*
 * Holds the settings for a compiler run, each with circe JSON encoders and decoders so settings
 * can be serialized; a Check run stops after a chosen phase, while a Compile run carries
 * optimisation switches, a target architecture and an output mode.
 */
package shared

import io.circe.*

enum Flags derives Encoder, Decoder:
  case Check(stopPhase: Flags.Check.Phase, verbose: Boolean)
  case Compile(
    opt: OptFlags,
    target: Arch,
    outMode: OutMode,
    printAssembly: Boolean,
    verbose: Boolean
  )

object Flags:
  object Check:
    enum Phase derives Encoder, Decoder:
      case Parse, Typecheck

enum OutMode derives Encoder, Decoder:
  case Asm
  case Emulate(preserveAsm: Boolean, stdin: String)

case class OptFlags(
  peepholeSimple: Boolean,
  peepholeMul: Boolean,
  peepholeSubst: Boolean,
  betterDivMod: Boolean
) derives Encoder, Decoder

object OptFlags:
  final val O0 = OptFlags(
    peepholeSimple = false,
    peepholeMul = false,
    peepholeSubst = false,
    betterDivMod = false
  )
  /**
   * Turns on only the simple peephole pass over O0, and O1 then builds on this value to turn on
   * every switch.
   */
  final val Odefault = O0.copy(peepholeSimple = true)
  final val O1 = Odefault.copy(
    peepholeMul = true,
    peepholeSubst = true,
    betterDivMod = true
  )

enum Arch derives Encoder, Decoder:
  case Arm32, Arm64
  case Amd64(intel: Boolean)
