/*
 * Every 0.1 s of update time, returns the current particles to a pool and scatters a fresh random
 * set of 5 to 10 rotated sprites across the square from -1 to 1. The sprites are picked from the
 * given atlas regions and drawn through a SpriteBatch with the supplied shader and a dim tint.
 * resize fits an orthographic camera to the screen's aspect ratio, and render draws the current
 * set with depth testing off. update must receive a non-empty region array.
 */
package com.tordevan.tunnelblocker;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.Pool.Poolable;

import java.util.Random;

public class ParticleSystem implements Disposable {

	/**
	 * Inclusive minimum and maximum count per spawn; the maximum also sizes the particle array and
	 * the SpriteBatch.
	 */
	static final int[] spawnCountRange = {5, 10};
	
	SpriteBatch batch;
	
	float spawnTimer = 0;
	Array<Particle> particles;
	
	Random random = new Random();
	OrthographicCamera camera = new OrthographicCamera();
	
	Pool<Particle> pool;
	
	ShaderProgram shader;
	
	public ParticleSystem(ShaderProgram shader)
	{
		this.shader = shader;
		particles = new Array<Particle>(spawnCountRange[1]);
		
		pool = new ParticlePool();
		// A batch of 10 sprites holds the largest possible spawn, so one render fills the batch at
		// most once.
		batch = new SpriteBatch(spawnCountRange[1], shader);
		
		batch.enableBlending();
		
		// premultiplied alpha blending
		batch.setBlendFunction(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);

		//apply alpha factor
		batch.setColor(0.2f, 0.2f, 0.2f, 0.3f);
	}
	
	static final float lerp(float start, float end, float alpha)
	{
		return start + (end - start) * alpha;
	}
	
	public void render()
	{
		if (particles.size == 0) {return;}
		
		batch.setProjectionMatrix(camera.combined);
		batch.begin();
		
		// Depth testing is switched off so the particles draw over whatever is already on screen,
		// and it stays off after render returns.
		Gdx.gl20.glDisable(GL20.GL_DEPTH_TEST);
		
		for (Particle particle : particles)
		{
			// Each sprite is a 0.02 by 0.02 quad with its origin at 0.01, 0.01, its centre, so the
			// random rotation spins it in place.
			batch.draw(particle.region, particle.position.x, particle.position.y, 0.01f, 0.01f, 0.02f, 0.02f, 1, 1, particle.rotation);
		}
		batch.end();
	}
	
	public void update(float delta, Array<TextureAtlas.AtlasRegion> regions)
	{
		spawnTimer -= delta;
		// Only one spawn happens per update, however many intervals were missed. For example,
		// timer 0.05 minus delta 0.35 is -0.3, which takes about four steps of 0.1 to end near
		// 0.1.
		if (spawnTimer <= 0)
		{
			spawn(regions);
			while (spawnTimer <= 0)
			{
				spawnTimer += 0.1f;
			}
		}
	}

    public void resize(int width, int height)
    {
        // The longer screen side becomes 0.96 units and the shorter side keeps the aspect ratio.
        // For 1920x1080 the view is 0.96 by 1920/1080 less, 0.54; setToOrtho puts the origin at
        // the bottom-left, so the view spans 0 to 0.96 in x and 0 to 0.54 in y.
        float unitSize = 0.8f;
        float incircleDiameter = unitSize*1.2f;

        float viewWidth = width;
        float viewHeight = height;
        if (width > height)
        {
            viewHeight = incircleDiameter/viewWidth * viewHeight;
            viewWidth = incircleDiameter;
        }
        else
        {
            viewWidth = viewWidth * (incircleDiameter/viewHeight);
            viewHeight = incircleDiameter;
        }

        camera.setToOrtho(false, viewWidth, viewHeight);
    }

	void spawn(Array<TextureAtlas.AtlasRegion> regions)
	{
		for (Particle particle : particles)
		{
			// The previous particles go back to the pool before the array is cleared, so their
			// objects are reused by obtain below.
			pool.free(particle);
		}
		particles.clear();
		
		// nextInt(6) gives 0 to 5, so spawnCount runs from 5 to 10 inclusive.
		int spawnCount = random.nextInt(spawnCountRange[1]-spawnCountRange[0]+1) + spawnCountRange[0];
		for (int i = 0; i < spawnCount; i++)
		{
			Particle particle = pool.obtain();
			particle.position.set(lerp(-1, 1, random.nextFloat()), lerp(-1, 1, random.nextFloat()));
			particle.rotation = random.nextFloat()*360;
			// nextInt throws IllegalArgumentException when regions is empty.
			particle.region = regions.get(random.nextInt(regions.size));
			
			particles.add(particle);
		}
	}
	
	static class Particle implements Poolable
	{
		Vector2 position = new Vector2();
		float rotation;
		TextureAtlas.AtlasRegion region;

		@Override
		public void reset()
		{
			// Only region is cleared, because spawn overwrites position and rotation on every
			// obtained particle.
			region = null;
		}
	}
	
	static class ParticlePool extends Pool<Particle>
	{
		@Override
		protected Particle newObject()
		{
			return new Particle();
		}
	}

	@Override
	public void dispose()
	{
		batch.dispose();
	}
}
