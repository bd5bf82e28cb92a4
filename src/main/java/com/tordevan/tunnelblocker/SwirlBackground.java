/*
 * Animates 300 camera-facing decals that each orbit the vertical axis on their own circle of
 * radius 2 to 18, bob up and down on a sine wave and slowly tumble about a random axis. The
 * constructor randomises every particle's parameters. initialize must then run once to create the
 * decals and the DecalBatch, because update and render use both. update moves each decal and
 * applies a shared colour, and render submits all 300 and flushes them through
 * TunnelShaderProvider.
 */
package com.tordevan.tunnelblocker;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.graphics.g3d.decals.DecalBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;

import java.util.Random;

public class SwirlBackground implements Disposable
{
	/**
	 * This is degrees per second at radius 1; dividing by the radius at construction keeps the
	 * linear speed radius-independent, about 270*π/180 ≈ 4.7 to 6.3 units per second.
	 */
	static final float[] spinRange = {270, 360};
	static final float[] driftRange = {349.06586f, 502.65482f};
	static final float[] radiusRange = {2, 18};
	static final float[] bobAmplitudeRange = {0.1f, 0.2f};
	static final float[] bobFrequencyRange = {MathUtils.PI, MathUtils.PI2};
	/**
	 * The base height of the bob, before the sine offset of 0.1 to 0.2 is added.
	 */
	static final float[] bobRange = {-1, 3};
	
	
	DecalBatch renderer;
	
	static class SwirlParticle
	{
		/**
		 * A scratch vector shared by all particles; it is overwritten at the start of each update,
		 * so nothing keeps its value between calls.
		 */
		static final Vector2 tmp = new Vector2();
		
		Decal instance;
		
		float spin;
		float phase;
		
		float spinSpeed;
		float spinDirection;
		float tilt;
		float drift;
		float orbitRadius;
		float bobAmplitude;
		float bobFrequency;
		float bobPhase;
		float bobBase;
		Vector3 axis;
		
		float bobPeriod;	// length of one bob cycle
		
		public SwirlParticle(float spin, float tilt, float signedSpinSpeed, float drift, float orbitRadius, float bobAmplitude, float bobFrequency, float bobPhase, float bobBase, Vector3 axis)
		{
			this.spin = spin;
			this.tilt = tilt;
			this.spinSpeed = Math.abs(signedSpinSpeed);
			this.spinDirection = Math.signum(signedSpinSpeed);
			this.drift = drift;
			this.orbitRadius = orbitRadius;
			this.bobAmplitude = bobAmplitude;
			this.bobFrequency = bobFrequency;
			this.bobPhase = bobPhase;
			this.bobBase = bobBase;
			this.axis = axis;
			// Here bobFrequency comes from bobFrequencyRange, π to 2π, so the period runs from 2 s down to
			// 1 s and is never a division by zero.
			this.bobPeriod = MathUtils.PI2/bobFrequency;
		}
		
		public void update(float delta, Color color)
		{
			// Java float % keeps the dividend's sign. A negative starting spin stays negative
			// until it climbs past zero, and only then wraps at 360, a whole turn.
			spin = (spin + spinSpeed*delta)%360;
			
			// The start point (-r*dir, 0) is rotated by spin*dir degrees, so a negative direction
			// mirrors the start and turns clockwise. For r=2, dir=1, spin 90, (-2,0) becomes
			// (0,-2), used as x and z.
			tmp.set(-orbitRadius*spinDirection,0).rotateDeg(spin*spinDirection);
			
			// phase wraps after exactly one period, so the sine argument stays small without any
			// jump in height.
			phase = (phase + delta)%bobPeriod;
			float y = bobBase + bobAmplitude*MathUtils.sin(bobFrequency*phase + bobPhase);
			
			instance.setPosition(tmp.x, y, tmp.y);
			// These rotations add to the decal's current orientation, so the tilt set in
			// createInstance persists while the drift accumulates each frame, split by the
			// normalised axis components.
			instance.rotateX(axis.x*drift*delta);
			instance.rotateY(axis.y*drift*delta);
			instance.rotateZ(axis.z*drift*delta);
			
			instance.setColor(color);
		}

		public void createInstance(TextureRegion model)
		{
			// The decals are 0.3 by 0.3 units, and they start tilted about the particle's axis by
			// its tilt angle.
			instance = Decal.newDecal(0.3f, 0.3f, model, 1, 1);
			instance.rotateX(axis.x*tilt);
			instance.rotateY(axis.y*tilt);
			instance.rotateZ(axis.z*tilt);
		}
	}
	
	SwirlParticle[] particles;
	
	static final float lerp(float start, float end, float alpha)
	{
		return start + (end - start) * alpha;
	}
	
	public SwirlBackground()
	{
		particles = new SwirlParticle[300];
		
		Random random = new Random();

		for (int i = 0; i < particles.length; i++)
		{
			float radius = lerp(radiusRange[0], radiusRange[1], random.nextFloat());
			// Both the starting spin and the sign of the spin speed are chosen at random; the sign
			// alone decides the orbit direction.
			particles[i] = new SwirlParticle(
					lerp(0, 180, random.nextFloat())*(random.nextBoolean() ? 1 : -1),
					lerp(0, 180, random.nextFloat()),
					lerp(spinRange[0], spinRange[1], random.nextFloat())*(random.nextBoolean() ? 1 : -1)/radius,
					lerp(driftRange[0], driftRange[1], random.nextFloat()),
					radius,
					lerp(bobAmplitudeRange[0], bobAmplitudeRange[1], random.nextFloat()),
					lerp(bobFrequencyRange[0], bobFrequencyRange[1], random.nextFloat()),
					lerp(0, MathUtils.PI2, random.nextFloat()),
					lerp(bobRange[0], bobRange[1], random.nextFloat()),
					new Vector3(random.nextFloat(),random.nextFloat(),random.nextFloat()).nor());
		}
	}
	
	public void render()
	{
		for (SwirlParticle part : particles)
		{
			// Every decal is submitted each frame and drawn in one flush; the batch built in
			// initialize holds 300, the same as the particle count.
			renderer.add(part.instance);
		}
		renderer.flush();
	}
	
	public void update(float delta, Color color)
	{
		for (SwirlParticle part : particles)
		{
			part.update(delta, color);
		}
	}

	public void initialize(TextureRegion region, Camera camera, ShaderProgram shader)
	{
		for (SwirlParticle part : particles)
		{
			part.createInstance(region);
		}
		
		renderer = new DecalBatch(300, new TunnelShaderProvider(camera, shader));
	}

	@Override
	public void dispose()
	{
		renderer.dispose();
	}
}
