/*
 * Renders an audio-reactive tunnel scene from the readings of a GameCallbacks source, which is
 * either an outside source or this object reading touch and keyboard input. Each reading is eased
 * by FloatAction tweens run on a bare Actor, and the eased values drive hues, lighting, model
 * transforms and rotation. Each frame draws a low-resolution glow image into sceneBuffer and blurs
 * it through pingBuffer and pongBuffer. It then draws the lit models and background to the screen,
 * adds the blurred glow, and overlays tunnel lines, film grain and specks. create must run before
 * resize, and resize before render, because resize reads the loaded noise texture and render needs
 * the frame buffers that resize allocates.
 */
package com.tordevan.tunnelblocker;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.PointLight;
import com.badlogic.gdx.graphics.g3d.utils.DefaultShaderProvider;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.FloatAction;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Logger;
import com.tordevan.tools.gdx.assets.AssetField;
import com.tordevan.tools.gdx.assets.FieldAssetManager;
import com.tordevan.tools.gdx.colors.ColorUtils;
import com.tordevan.tools.gdx.textures.TextureUtils;

import java.util.Random;

public class TunnelScene implements ApplicationListener, GameCallbacks
{
    // Persistent objects
    private static final Color scratchColor = new Color();
    /**
     * Tint for the film-grain batch draw.
     */
    static final Color grayColor = new Color(.5f, .5f, .5f, 1);

    /**
     * The parameter strings in the AssetField annotations below match these field names, so
     * renaming one of these fields means changing those strings too.
     */
    static final TextureLoader.TextureParameter nearestParams = new TextureLoader.TextureParameter() {{ magFilter = Texture.TextureFilter.Nearest;  minFilter = Texture.TextureFilter.Nearest; }};
    static final TextureLoader.TextureParameter linearParams = new TextureLoader.TextureParameter() {{ magFilter = Texture.TextureFilter.Linear;  minFilter = Texture.TextureFilter.Linear; }};
    static final TextureLoader.TextureParameter mipmapParams = new TextureLoader.TextureParameter() {{  magFilter = Texture.TextureFilter.MipMapLinearNearest; minFilter = Texture.TextureFilter.Linear; genMipMaps = true; }};
    static final TextureLoader.TextureParameter repeatMipmapParams = new TextureLoader.TextureParameter() {{ magFilter = Texture.TextureFilter.MipMapLinearNearest; minFilter = Texture.TextureFilter.Linear; wrapV = wrapU = Texture.TextureWrap.Repeat; genMipMaps = true; }};
    /**
     * Repeat wrapping lets the film-grain pass sample the noise at the random offsets it passes in
     * each frame, beyond a single tile.
     */
    static final TextureLoader.TextureParameter alphaRepeatParams = new TextureLoader.TextureParameter() {{ format = Pixmap.Format.Alpha; wrapV = wrapU = Texture.TextureWrap.Repeat; minFilter = magFilter = Texture.TextureFilter.Nearest;}};

    /**
     * Static, so it is shared by every instance; it starts at a random hue and is advanced and
     * wrapped into [0, 1) by render.
     */
    static float hueOffset = new Random().nextFloat();

    SwirlBackground backgroundRenderer;
    FieldAssetManager assetManager;

    ModelInstance spheroid;
    ModelInstance floorInstance;
    ModelBatch modelBatch;
    DefaultShaderProvider shaderProvider;
    Environment spheroidScene;
    Environment lineScene;
    ColorAttribute ambientLight;
    PointLight pointLight;

    ColorShader tunnel;
    /**
     * AssetField fields are filled by loadAssetFields and finishLoading in create, and they are
     * null before that.
     */
    @AssetField(path = "line.vert") ShaderProgram lineShader;

    DarknessShader floor;
    @AssetField(path = "floor.vert") ShaderProgram floorShader;

    @AssetField(path = "filmgrain.vert") ShaderProgram filmGrainShader;
    @AssetField(path = "glow.vert") ShaderProgram glowShader;

    TextureRegion glowRegion;

    Array<TextureAtlas.AtlasRegion> dustRegions;
    ParticleSystem filmSpecks;
    @AssetField(path = "filmspecks.vert") ShaderProgram filmSpecksShader;

    Actor tweenManager;
    SpriteBatch spriteBatch;
    @AssetField(path = "blurpass.vert") ShaderProgram blurShader;


    @AssetField(path = "border.png", parameter = "linearParams") Texture borderTexture;
    @AssetField(path = "floor.png", parameter = "repeatMipmapParams") Texture floorTexture;
    @AssetField(path = "triangle.png", parameter = "mipmapParams") Texture triangleTexture;
    @AssetField(path = "noise.png", parameter = "alphaRepeatParams") Texture noiseTexture;

    @AssetField(path = "spheroid.g3db") Model spheroidModel;
    @AssetField(path = "floor.g3db") Model floorModel;
    @AssetField(path = "dust.pack") TextureAtlas dustAtlas;

    /**
     * All three buffers are allocated once at 256x256, and each pass only uses the lower-left
     * width by height region.
     */
    FrameBuffer sceneBuffer;
    FrameBuffer pingBuffer;
    FrameBuffer pongBuffer;

    /**
     * These hold the reduced buffer resolution set by resizeBuffers, not the screen size.
     */
    int height;
    int width;
    /**
     * Fraction of a 256-pixel buffer that is in use; it serves as the upper texture coordinate
     * when a buffer is drawn.
     */
    float heightScale;
    float widthScale;
    /**
     * Called at the end of every render when set.
     */
    public FrameListener frameListener;
    GameCallbacks audioSource;

    Color skyColor = new Color();
    Color tintColor = new Color();
    Color lightColor = new Color();
    Color accentColor = new Color();
    Color backgroundColor = new Color();
    Random random = new Random();
    Vector2 grainSizeVector = new Vector2();
    float[] hsv = new float[3];
    /**
     * Counts down so that audioSource.reset runs at most about 30 times a second.
     */
    float tickTimer;
    float time;
    /**
     * Toggled by each new Space key press, and reported by isRunning when this object is its own
     * source.
     */
    boolean flipped;
    float touchLevel;
    float baseSaturation;
    /**
     * targetLevel, targetBrightness, targetPulse and boostLevel are eased values that only the
     * tweens below write.
     */
    float targetLevel;
    float targetBrightness;
    float targetPulse;
    float rotation;
    /**
     * Last raw readings; a change restarts the matching tween from the current eased value.
     */
    float currentLevel;
    float currentSpeed;
    boolean pulsing;
    boolean boosting;
    float boostLevel;
    float lineWidth;
    /**
     * Scales the film-grain size in resize.
     */
    float zoom = 8;

    PerspectiveCamera camera = new PerspectiveCamera();
    Vector2 texelSize = new Vector2();

    /**
     * FloatAction keeps its value internally, so each override copies it into a field on every act
     * step.
     */
    FloatAction levelTween = new FloatAction(){
        @Override
        protected void update(float progress) {
            super.update(progress);
            targetLevel = getValue();
        }
    };

    FloatAction brightnessTween = new FloatAction(){
        @Override
        protected void update(float progress) {
            super.update(progress);
            targetBrightness = getValue();
        }
    };

    FloatAction pulseTween = new FloatAction(){
        @Override
        protected void update(float progress) {
            super.update(progress);
            targetPulse = getValue();
        }
    };

    FloatAction boostTween = new FloatAction(){
        @Override
        protected void update(float progress) {
            super.update(progress);
            boostLevel = getValue();
        }
    };

    boolean wasKeyPressed = false;
    boolean wasBackPressed = false;

    /**
     * Linear interpolation without clamping, e.g. lerp(0.65, 0.8, 0.5) = 0.725.
     */
    static final float lerp(float start, float end, float t){
        return start + t * (end-start);
    }

    /**
     * The two-argument call installs the silent stub for null; this constructor then replaces it
     * with this, so touch and keys drive the scene.
     */
    public TunnelScene(){
        this(8, null);
        audioSource = this;
    }

    public TunnelScene(float zoom, GameCallbacks audioSource){
        this.audioSource = audioSource;
        this.zoom = zoom;

        // A null source is replaced by a stub reporting silence, so render never has to check for
        // null.
        if (audioSource == null){
            this.audioSource = new GameCallbacks() {
                @Override
                public boolean isRunning() {
                    return false;
                }

                @Override
                public float getIntensity() {
                    return 0;
                }

                @Override
                public float getSpeed() {
                    return 0;
                }

                @Override
                public boolean isPaused() {
                    return false;
                }

                @Override
                public void reset() {

                }
            };
        }
    }

    @Override
    public void create() {
        baseSaturation = 0.7f;
        targetLevel = 0;
        targetPulse = 0f;

        spheroidScene = new Environment();
        ambientLight = new ColorAttribute(ColorAttribute.AmbientLight, new Color());
        spheroidScene.set(ambientLight);
        pointLight = new PointLight().set(new Color(), .75f, 1.5f, 1.5f, 10f);
        spheroidScene.add(pointLight);

        lineScene = new Environment();
        lineScene.set(new ColorAttribute(ColorAttribute.AmbientLight, new Color()));

        shaderProvider = new DefaultShaderProvider();
        modelBatch = new ModelBatch(shaderProvider);
        spriteBatch = new SpriteBatch(1);

        tweenManager = new Actor();

        assetManager = new FieldAssetManager();
        assetManager.setLogger(new Logger("AssetManager", Logger.ERROR));
        assetManager.loadAssetFields(this);
        // Loading blocks here until every annotated field is filled, so the textures and shaders
        // below can be used right away.
        assetManager.finishLoading();
        Gdx.app.log("SR", "anisotropy: " + TextureUtils.applyAnisotropy(floorTexture, 16));
        // Without anisotropy support, the floor falls back to nearest filtering instead of its
        // mipmapped setting.
        if (!TextureUtils.isAnisotropySupported()) {
            floorTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        }
        Gdx.app.log("SR", "anisotropy: " + TextureUtils.applyAnisotropy(triangleTexture, 16));
        glowRegion = new TextureRegion(triangleTexture);

        spheroid = new ModelInstance(spheroidModel);
        floorInstance = new ModelInstance(floorModel);

        dustRegions = dustAtlas.getRegions();

        tunnel = new ColorShader(lineShader);
        tunnel.init();

        floor = new DarknessShader(floorTexture, floorShader);
        floor.init();

        backgroundRenderer = new SwirlBackground();
        backgroundRenderer.initialize(glowRegion, camera, glowShader);

        filmSpecks = new ParticleSystem(filmSpecksShader);
    }

    @Override
    public void resize(int width, int height) {
        camera.viewportWidth = width;
        camera.viewportHeight = height;
        camera.near = 0.1f;
        camera.far = 80;
        camera.fieldOfView = 67;

        // The grain size is fixed along the longer side and scaled along the other. For example,
        // 1920x1080 with zoom 8 gives 560 by 560/1920*1080 = 315, which is then divided by the
        // noise texture width.
        if (width > height){
            camera.position.set(0,0,1);
            grainSizeVector.x = zoom * 70f;
            grainSizeVector.y = grainSizeVector.x / width * height;
        }
        else {
            camera.position.set(0,0,1.5f);
            grainSizeVector.y = zoom * 70f;
            grainSizeVector.x = grainSizeVector.y / height * width;
        }
        grainSizeVector.scl(1f / noiseTexture.getWidth());

        camera.update();

        resizeBuffers(width, height);

        // One pixel of line width per 800 pixels of the longer side, never less than 1; a
        // 1920-pixel side gives 2.4.
        lineWidth = Math.max(1, (float)Math.max(width, height) / 800);

        filmSpecks.resize(width, height);
    }

    /**
     * Each Matrix4 call post-multiplies, so the bob translation applies in the spheroid's scaled
     * and rotated frame. The floor is moved down 4 units first and then scaled by 80.
     */
    private void updateModels(float scale){
        spheroid.transform.idt();
        spheroid.transform.scl(scale);
        spheroid.transform.rotate(0,1,.5f,rotation);
        spheroid.transform.translate(0, (float)Math.sin(time*2) * 0.05f,0);

        floorInstance.transform.idt();
        floorInstance.transform.translate(0, -4,0);
        floorInstance.transform.scl(80);
    }

    @Override
    public void render() {
        float delta = Gdx.graphics.getDeltaTime();
        // The cap keeps a long stall from jumping the tweens, rotation and hue forward all at
        // once.
        delta = Math.min(delta, 0.15f); // cap the time step

        tickTimer -= delta;
        if (tickTimer <= 0f){
            tickTimer = 1f/30f;
            audioSource.reset();
        }
        tweenManager.act(delta);

        // Only this object, acting as its own source, reads the raw input here; an outside source
        // supplies its own values.
        if (audioSource == this) {
            touchLevel = Gdx.input.isTouched() ? 1 : 0;
            boolean keyPressed= Gdx.input.isKeyPressed(Input.Keys.SPACE);
            if (!wasKeyPressed && keyPressed)
                flipped = !flipped;
            wasKeyPressed = keyPressed;
        }

        float level;

        if (targetLevel > 0f && currentLevel == 0f){
            // Once the level has dropped to 0, hold it until the level tween has fallen back to zero
            level = currentLevel;
        }else{
            level = audioSource.getIntensity();
        }

        // The old tween is removed before restarting so it is never queued twice. Starting from
        // targetLevel continues from the eased value without a jump, for example rising to 1 over
        // 0.05 s but falling over 0.3 s.
        if (currentLevel != level){
            currentLevel = level;
            tweenManager.removeAction(levelTween);
            levelTween.restart();
            levelTween.setDuration(level > targetLevel ? 0.05f : .3f);  //rise fast, fall slow
            levelTween.setStart(targetLevel);
            levelTween.setEnd(level);
            tweenManager.addAction(levelTween);
        }

        float speed = audioSource.getSpeed();

        if (currentSpeed != speed){
            currentSpeed = speed;
            tweenManager.removeAction(brightnessTween);
            brightnessTween.restart();
            brightnessTween.setDuration(speed > targetBrightness ? 0.05f : .3f);
            brightnessTween.setStart(targetBrightness);
            brightnessTween.setEnd(speed);
            tweenManager.addAction(brightnessTween);
        }

        // When this object is its source, isPaused reports a rising edge, so pulsing is true for
        // only one frame per new second touch.
        boolean pulsing = audioSource.isPaused();

        if (this.pulsing != pulsing){
            this.pulsing = pulsing;
            tweenManager.removeAction(pulseTween);
            pulseTween.restart();
            pulseTween.setDuration(0.05f);
            pulseTween.setStart(targetPulse);
            pulseTween.setEnd(pulsing ? 1 : 0);
            tweenManager.addAction(pulseTween);
        }

        boolean boosting = audioSource.isRunning();

        // Boost eases in over 0.75 s and out over 1.3 s.
        if (this.boosting != boosting){
            this.boosting = boosting;
            tweenManager.removeAction(boostTween);
            boostTween.restart();
            boostTween.setDuration(boosting ? 0.75f : 1.3f);
            boostTween.setStart(boostLevel);
            boostTween.setEnd(boosting ? 1 : 0);
            tweenManager.addAction(boostTween);
        }

        // Scales the spheroid from 0.65 at speed 0 up to 0.8 at speed 1.
        float glowBrightness = lerp(0.65f, 0.8f, targetBrightness);

        // This is 1 when not boosting. With boostLevel 0 the sky value is 0.1, the light is white
        // and the background is the full tint; with boostLevel 1 the sky value is 0.8 and the
        // background is black.
        float levelMutedFlair = 1 - boostLevel;

        // At 0.025 per second, the hue wheel takes 40 s to go round once.
        hueOffset = (hueOffset + 0.025f * delta) % 1f;

        ColorUtils.setHsv(skyColor, hueOffset, 1, lerp(0.8f, 0.1f, levelMutedFlair));
        ColorUtils.setHsv(tintColor, hueOffset, 1, baseSaturation);
        lightColor.set(ColorUtils.lerp(tintColor, Color.WHITE, levelMutedFlair));
        ColorUtils.setHsv(accentColor, hueOffset, 0.5f, levelMutedFlair);
        backgroundColor.set(ColorUtils.lerp(Color.BLACK, tintColor, levelMutedFlair));
        ambientLight.color.set(0.2f, 0.2f, 0.2f, 1f);
        ColorUtils.setHsv(accentColor, hueOffset, 1, lerp(0.5f, 1f, levelMutedFlair));
        ColorUtils.setHsv(pointLight.color, hueOffset, 1, lerp(0.5f, 1f, levelMutedFlair));

        hsv[0] = ((hueOffset + (targetLevel * .3f)) % 1f) *360;
        hsv[1] = 0.7f;
        hsv[2] = 1;
        // The floor hue is pushed up to 0.3 of the wheel ahead by level, then blended toward white
        // by half of levelMutedFlair.
        ColorUtils.setHsv(floor.color, (hueOffset + (targetLevel * .3f)) % 1f, 0.7f, 1);

        floor.color.set(ColorUtils.lerp(floor.color, Color.WHITE, levelMutedFlair / 2));

        float darkness = 1 - levelMutedFlair;
        floor.baseDarkness = darkness;

        // Spins at 10 degrees per second idle and up to 55 when fully boosted, wrapped at 360.
        rotation = (rotation + lerp(10, 55, boostLevel) * delta) % 360f;
        backgroundRenderer.update(lerp(0.4f, 1f, targetLevel) * delta, backgroundColor);

        updateModels(glowBrightness);

        filmSpecks.update(delta, dustRegions);

        GL20 gl = Gdx.gl20;

        // Glow geometry is drawn into sceneBuffer at the reduced resolution, with its own depth
        // buffer.
        sceneBuffer.begin();
        gl.glViewport(0, 0, width, height);
        gl.glClearColor(0, 0, 0, 1);
        gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        spriteBatch.setColor(Color.WHITE);
        tunnel.color.set(accentColor);
        renderFloorPass();
        sceneBuffer.end();

        // Two blur passes: blitBuffer swaps the texelSize components on each call. It starts at
        // (0, 1/256), so the first pass steps (1/256, 0) and the second steps (0, 1/256) again,
        // which keeps the pair in step across frames.
        pingBuffer.begin();
        blitBuffer(sceneBuffer);
        pingBuffer.end();

        pongBuffer.begin();
        blitBuffer(pingBuffer);
        pongBuffer.end();

        // The remaining draws go to the screen, in order: sky clear, lit models, background,
        // additive glow, lines, grain, specks.
        gl.glClearColor(skyColor.r, skyColor.g, skyColor.b, 1);
        gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        renderSpheroidPass();
        backgroundRenderer.render();
        spriteBatch.enableBlending();
        // ONE, ONE blending adds the blurred glow onto the scene. With the identity projection,
        // -1..2 covers the view, and u/v up to widthScale/heightScale reads only the used region.
        spriteBatch.setBlendFunction(GL20.GL_ONE, GL20.GL_ONE);
        spriteBatch.begin();
        spriteBatch.draw(pongBuffer.getColorBufferTexture(), -1, -1, 2, 2, 0, 0, widthScale, heightScale);
        spriteBatch.end();

        tunnel.color.set(lightColor);
        renderLinePass();

        time += delta;

        // Noise is bound to unit 1, then unit 0 is made active again so the batch binds the border
        // texture to unit 0 as usual.
        spriteBatch.setShader(filmGrainShader);
        spriteBatch.enableBlending();
        spriteBatch.setBlendFunction(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);
        spriteBatch.begin();
        spriteBatch.setColor(grayColor);
        filmGrainShader.setUniformf("u_grainInverse", grainSizeVector);
        // A new random offset each frame makes the grain move; the flicker multiplier falls in
        // 0.96 to 1.
        filmGrainShader.setUniformf("u_grainOffset", random.nextFloat() * grainSizeVector.x, random.nextFloat() * grainSizeVector.y);
        filmGrainShader.setUniformf("u_flicker", lerp(0.96f, 1, random.nextFloat()));
        noiseTexture.bind(1);
        gl.glActiveTexture(GL20.GL_TEXTURE0);
        filmGrainShader.setUniformi("u_noiseTexture", 1);
        spriteBatch.draw(borderTexture, -1, -1, 2, 2);
        spriteBatch.end();

        filmSpecks.render();

        if (frameListener != null){
            frameListener.onFrame();
        }
    }

    /**
     * Blending is turned off so the blurred pixels replace the target's contents. The shader is
     * reset to null afterward, so the additive glow draw in render uses the default batch shader.
     */
    private void blitBuffer(FrameBuffer buffer){
        GL20 gl = Gdx.gl20;
        gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        gl.glViewport(0, 0, width, height);
        texelSize.set(texelSize.y, texelSize.x);
        spriteBatch.setShader(blurShader);
        gl.glDisable(GL20.GL_BLEND);
        spriteBatch.begin();
        blurShader.setUniformf("u_size", texelSize);
        spriteBatch.draw(buffer.getColorBufferTexture(), -1, -1, 2, 2, 0, 0, widthScale, heightScale);
        spriteBatch.end();
        spriteBatch.setShader(null);
    }

    private void renderSpheroidPass(){
        modelBatch.begin(camera);
        modelBatch.render(spheroid, spheroidScene);
        modelBatch.render(floorInstance, floor);
        modelBatch.end();
    }

    /**
     * Shifts the camera 0.0005 along z for this pass only and then restores it, so later passes
     * and the next frame use the original position.
     */
    private void renderLinePass(){
        camera.position.z -= 0.0005f;
        camera.update();

        Gdx.gl20.glLineWidth(lineWidth);
        modelBatch.begin(camera);
        modelBatch.render(spheroid, tunnel);
        modelBatch.end();

        camera.position.z += 0.0005f;
        camera.update();
    }

    /**
     * Draws the spheroid into the glow buffer twice: once under the plain lineScene environment
     * and once with the tunnel shader in accentColor.
     */
    private void renderFloorPass(){
        Gdx.gl20.glLineWidth(1);
        modelBatch.begin(camera);
        modelBatch.render(spheroid, lineScene);
        modelBatch.render(spheroid, tunnel);
        modelBatch.end();
    }

    /**
     * Halves both sides until neither exceeds 256, keeping the aspect ratio: 1920x1080 becomes
     * 960x540, then 480x270, then 240x135, giving widthScale 0.9375 and heightScale about 0.527.
     * Integer division drops odd remainders.
     */
    private void resizeBuffers(int width, int height){
        this.height = height;
        this.width = width;

        final int maxRes = 256;

        while (this.height > maxRes || this.width > maxRes){
            this.height /= 2;
            this.width /= 2;
        }

        // Created once only, because the reduced size never exceeds the fixed 256 allocation; only
        // sceneBuffer has depth, since models are drawn into it.
        if (sceneBuffer == null){
            sceneBuffer = new FrameBuffer(Pixmap.Format.RGB565, maxRes, maxRes, true);
            pingBuffer = new FrameBuffer(Pixmap.Format.RGB565, maxRes, maxRes, false);
            pongBuffer = new FrameBuffer(Pixmap.Format.RGB565, maxRes, maxRes, false);
        }

        heightScale = (float)this.height / maxRes;
        widthScale = (float)this.width / maxRes;

        // One texel step of a 256-pixel buffer, starting vertical; blitBuffer swaps it before each
        // pass.
        texelSize.set(0, 1f / sceneBuffer.getHeight());

        // The identity projection makes -1..1 span the viewport in both axes.
        spriteBatch.setProjectionMatrix(new Matrix4());
    }


    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void dispose() {
        // The frame buffers exist only after the first resize, hence the null checks.
        if (sceneBuffer != null)
            sceneBuffer.dispose();
        if (pingBuffer != null)
            pingBuffer.dispose();
        if (pongBuffer != null)
            pongBuffer.dispose();
        if (spriteBatch != null)
            spriteBatch.dispose();
        assetManager.dispose();
        tunnel.dispose();
        floor.dispose();
        modelBatch.dispose();
        filmGrainShader.dispose();
        blurShader.dispose();
        filmSpecks.dispose();
        backgroundRenderer.dispose();
    }

    /**
     * As its own source: Space toggles isRunning, and the touch state (0 or 1) serves as both
     * intensity and speed.
     */
    @Override
    public boolean isRunning() {
        return flipped;
    }

    @Override
    public float getIntensity() {
        return touchLevel;
    }

    @Override
    public float getSpeed() {
        return touchLevel;
    }

    /**
     * Rising edge of a second pointer. Each call consumes the edge, so it is meant to be polled
     * once per frame.
     */
    @Override
    public boolean isPaused() {
        boolean backPressed = Gdx.input.isTouched(1);
        boolean result = backPressed && !wasBackPressed;
        wasBackPressed = backPressed;
        return result;
    }

    @Override
    public void reset() {

    }

    public interface FrameListener{
        void onFrame();
    }
}
