/*
 * Once, when the class loads, a fixed list of 100 bed-defence blueprints is built. Each Variant
 * has one to four Layers from the bed outward and a team colour, and each Layer combines one or
 * two Mats by a Pattern. A per-attempt seeded Random makes the list the same on every run, and
 * repeated material sequences are dropped until 100 distinct ones exist. Layer.at picks the Mat
 * for a cell, Mat.state turns it into a block state in the team colour, and get looks up a variant
 * by its 1-based number.
 */
package de.dranetor.client.module.general;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.item.EnumDyeColor;

/**
 * Die 100 Schutz-Blaupausen: Pro Schicht ein Material oder zwei gemischt – mal streifenweise, mal wild
 * verstreut. Alles deterministisch aus einem festen Startwert (java.util.Random).
 */
final class BedDefenses
{
	enum Mat
	{
		WOOL("Wolle"), WOOD("Holz"), END_STONE("Endstein"), CLAY("Ton"), GLASS("Glas"), OBSIDIAN("Obsidian");

		final String name;

		Mat(String name)
		{
			this.name = name;
		}

		/**
		 * Wool, clay and glass take the team colour as metadata; the default branch covers
		 * OBSIDIAN.
		 */
		IBlockState state(EnumDyeColor team)
		{
			switch (this)
			{
				case WOOL: return Blocks.field_150325_L.func_176203_a(team.func_176765_a());
				case WOOD: return Blocks.field_150344_f.func_176223_P();
				case END_STONE: return Blocks.field_150377_bs.func_176223_P();
				case CLAY: return Blocks.field_150406_ce.func_176203_a(team.func_176765_a());
				case GLASS: return Blocks.field_150399_cn.func_176203_a(team.func_176765_a());
				default: return Blocks.field_150343_Z.func_176223_P();
			}
		}
	}

	/** Schichtmuster: Ein Material, Mischung kreuz und quer oder streifenweise abwechselnd. */
	enum Pattern
	{
		UNIFORM, MIXED, STRIPED
	}

	static final class Layer
	{
		final Mat first, second;
		final Pattern pattern;

		Layer(Mat first, Mat second, Pattern pattern)
		{
			this.first = first;
			this.second = second;
			this.pattern = pattern;
		}

		/** Welches Material diese Zelle trägt. Mischung per Hash – für dieselbe Zelle immer gleich. */
		Mat at(int x, int y, int z, long seed)
		{
			switch (pattern)
			{
				case MIXED:
				{
					// Coordinate products are XORed with the seed; when bits 7–8 of the result are
					// both zero, the second Mat is used.
					long h = x * 73856093L ^ y * 19349663L ^ z * 83492791L ^ seed;
					return (h >>> 7 & 3) == 0 ? second : first; // etwa ein Viertel Nebenmaterial
				}
				case STRIPED:
					// Stripes alternate with the parity of y, which also works for negative y
					// because of the & 1.
					return (y & 1) == 0 ? first : second; // klare Schichten, abwechselnd
				default:
					return first;
			}
		}

		/** Vorschau-Text: "Glas" oder "Glas/Holz" (gemischt) bzw. "Glas|Holz" (gestreift). */
		String label()
		{
			return pattern == Pattern.UNIFORM ? first.name
					: first.name + (pattern == Pattern.MIXED ? "/" : "|") + second.name;
		}
	}

	static final class Variant
	{
		final int number;
		final Layer[] layers;
		final long seed;
		final EnumDyeColor team;

		Variant(int number, Layer[] layers, long seed, EnumDyeColor team)
		{
			this.number = number;
			this.layers = layers;
			this.seed = seed;
			this.team = team;
		}

		/** Braucht diese Blaupause das Material überhaupt? */
		boolean uses(Mat m)
		{
			for (Layer l : layers)
				if (l.first == m || (l.pattern != Pattern.UNIFORM && l.second == m)) return true;
			return false;
		}

		String name()
		{
			StringBuilder sb = new StringBuilder("Nr. ").append(number).append(": ");
			for (int i = 0; i < layers.length; i++)
				sb.append(i == 0 ? "" : " · ").append(layers[i].label());
			return sb.toString();
		}
	}

	static final List<Variant> ALL = new ArrayList<>();
	private static final EnumDyeColor[] TEAMS = { EnumDyeColor.RED, EnumDyeColor.BLUE, EnumDyeColor.LIME,
			EnumDyeColor.YELLOW, EnumDyeColor.CYAN, EnumDyeColor.WHITE, EnumDyeColor.PINK, EnumDyeColor.GRAY };

	static
	{
		Set<String> seen = new HashSet<>();
		// The seed goes up on every attempt, rejected ones included, so each Variant stores the
		// value after its own.
		long seed = 48853L;
		while (ALL.size() < 100)
		{
			Random r = new Random(seed++);
			// The layer count cycles 1, 2, 3, 4 by the number of accepted variants.
			int n = 1 + ALL.size() % 4; // 1–4 Schichten, reihum
			Layer[] ls = new Layer[n];
			for (int i = 0; i < n; i++)
			{
				// A single layer counts as outermost and uses the outer weights.
				float depth = n == 1 ? 1 : i / (float) (n - 1); // 0 = am Bett, 1 = außen
				// Obsidian can appear only in the innermost layer of a three- or four-layer
				// variant.
				Mat a = pick(r, depth, i == 0 && n >= 3);
				Mat b = pick(r, depth, false);
				int p = r.nextInt(100);
				// Zwei unterschiedliche Materialien mischen: die Mehrheit verstreut, ein guter Teil streifenweise
				Pattern pat = b != a && p >= 58
						? (p < 84 ? Pattern.MIXED : Pattern.STRIPED)
						: Pattern.UNIFORM;
				ls[i] = new Layer(a, b, pat);
			}
			Variant v = new Variant(ALL.size() + 1, ls, seed, TEAMS[r.nextInt(TEAMS.length)]);
			// The signature is the name from the colon on, so number and team are ignored;
			// accepted variants are numbered ALL.size() + 1, which keeps the numbers contiguous.
			String sig = v.name().substring(v.name().indexOf(':')); // gleiche Materialfolge nur einmal
			if (seen.add(sig)) ALL.add(v);
		}
	}

	private BedDefenses() {}

	private static Mat pick(Random r, float depth, boolean obsidianOk)
	{
		// Innen stark, außen billig – grob gewichtet
		int[] w;
		// Weights follow the Mat order; the outer row sums to 100, so k below 52 gives WOOL.
		if (depth < 0.34f)      w = new int[] { 12, 24, 30, 14, 10, obsidianOk ? 10 : 0 };
		else if (depth < 0.67f) w = new int[] { 22, 30, 16, 20, 12, 0 };
		else                    w = new int[] { 52, 14, 6, 16, 12, 0 };
		int sum = 0;
		for (int x : w) sum += x;
		int k = r.nextInt(sum);
		for (int i = 0; i < w.length; i++) { k -= w[i]; if (k < 0) return Mat.values()[i]; }
		// Not reached, because k starts below sum and drops below zero by the last weight.
		return Mat.WOOL;
	}

	static Variant get(int number)
	{
		// Out-of-range numbers are clamped to 1–100; for example 0 gives variant 1 and 250 gives
		// variant 100.
		return ALL.get(Math.max(1, Math.min(100, number)) - 1);
	}
}
